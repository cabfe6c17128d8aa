/*
 * Decodes a serialized JRuby IR scope stored in a string constant. main runs that scope in a new
 * Ruby runtime, while loadIR returns the scope for the caller's runtime. Both methods rethrow any
 * failure unchecked.
 */
package lib.helltool.controllers.projects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_webhook_controller {
  private static final String script_ir = new StringBuilder().append("").toString();
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char with a value up to 255 to exactly one byte of the same value.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/projects/project_webhook_controller.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  public static IRScope loadIR(Ruby runtime, String fileName) {
    try {
      // The caller's fileName is used as the decoded scope's file name, unlike main's fixed path.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
