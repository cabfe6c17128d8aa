/*
 * Decodes an embedded serialized JRuby IR scope. main runs it in a new runtime, and loadIR returns
 * it for a caller's runtime. Both read the same string, and any failure goes through rethrow.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_data_controller {
  /**
   * ISO-8859-1 turns each char into exactly one byte, which the decoder reads.
   */
  private static final String script_ir =
    new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby _runtime = Ruby.newInstance();
      _runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(_runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/marketplace_data_controller.rb"));
    } catch (Throwable t) { throw rethrow(t); }
  }

  public static IRScope loadIR(Ruby _ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(_ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) { throw rethrow(t); }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The RuntimeException return type lets callers write throw rethrow(t), so the compiler sees
    // each catch block end.
    throw (T) thrown;
  }
}
