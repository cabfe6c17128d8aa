/*
 * Runs or loads a JRuby IR scope that is stored as serialized text in script_ir. main decodes it
 * into a new Ruby runtime and interprets it, while loadIR only decodes it for a runtime the caller
 * supplies. Both rethrow any failure unchanged through sneakyThrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151119122906_remove_auto_run_from_dashboards {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String args[]) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char of the serialized IR to exactly one byte.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151119122906_remove_auto_run_from_dashboards.rb"));
    } catch (Throwable e) {
      sneakyThrow(e);
    }
  }

  /**
   * The cast to T is erased at runtime, so checked exceptions pass through undeclared and
   * unwrapped.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

}
