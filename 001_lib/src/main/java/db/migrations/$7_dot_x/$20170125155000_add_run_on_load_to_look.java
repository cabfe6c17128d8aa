/*
 * Decodes a serialized JRuby IR script and runs it standalone in a fresh runtime via main, or
 * returns it unrun to a caller via loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170125155000_add_run_on_load_to_look {
  private static final String script_ir =
      "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170125155000_add_run_on_load_to_look.rb"));
    } catch (Throwable exception) {
      throw sneakyThrow(exception);
    }
  }

  /**
   * The caller supplies the runtime and the script name to tag the scope with, and nothing is
   * executed here.
   */
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable exception) {
      // Checked exceptions from decoding escape unwrapped through sneakyThrow.
      throw sneakyThrow(exception);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
      throw (T) exception;
  }
}
