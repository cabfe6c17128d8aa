/*
 * Holds a Ruby script as serialized JRuby IR in a string, then either runs it in a fresh runtime
 * or decodes it into a scope for a runtime the caller supplies.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_tasks_api_controller {
  private static final String script_ir =
""
    ;
  public static void main(String[] args) {
    try {
      Ruby __ruby__ = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the stored bytes come back unchanged.
      __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/query_tasks_api_controller.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  /**
   * Only decodes the script; running it is left to the caller.
   */
  public static IRScope loadIR(Ruby __ruby__, String fileName) {
    try {
  return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
