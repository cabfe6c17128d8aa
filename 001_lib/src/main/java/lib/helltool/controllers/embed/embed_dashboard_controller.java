/*
 * Decodes a serialized JRuby IR scope stored in a string constant. main runs it in a new runtime,
 * while loadIR returns it for a runtime the caller supplies.
 */
package lib.helltool.controllers.embed;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class embed_dashboard_controller {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      Ruby __ruby__ = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte of the same value, so the decoder gets the string's
      // bytes unchanged.
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/embed/embed_dashboard_controller.rb");
      __ruby__.runInterpreter(script);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  public static IRScope loadIR(Ruby __ruby__, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates with its real type.
    throw (T) thrown;
  }
}
