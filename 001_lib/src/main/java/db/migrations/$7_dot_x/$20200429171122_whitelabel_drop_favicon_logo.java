/*
 * Stores JRuby IR as a string; main builds its own runtime, decodes the scope under a fixed script
 * path and interprets it, while loadIR only decodes into the given runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200429171122_whitelabel_drop_favicon_logo {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200429171122_whitelabel_drop_favicon_logo.rb"));
    } catch (Throwable e) {
      rethrow(e);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable e) {
      // Throwing rethrow's declared return value means no return is needed after the catch; the
      // call itself throws first, so checked errors escape undeclared.
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchecked; never returns normally.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
