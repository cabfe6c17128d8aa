/*
 * Restores a JRuby IR scope for a Ruby migration script from the bytes in script_ir. main decodes
 * it into a fresh runtime and interprets it at once, while loadIR decodes it into a caller's
 * runtime and returns it unrun.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200518031214_csp_reporting {

  private static final String script_ir = ""
      + "";

  public static void main(String[] args) {

    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string gives back its bytes
      // unchanged.
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200518031214_csp_reporting.rb");
      ruby.runInterpreter(script);
    } catch (Throwable e) {
      throw rethrow(e);
    }

  }

  public static IRScope loadIR(Ruby ruby, String name) {

    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
