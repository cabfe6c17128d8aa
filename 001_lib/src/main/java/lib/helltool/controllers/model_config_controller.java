/*
 * Decodes a Ruby script held in the string field as serialized JRuby IR into an IRScope: main runs
 * it in a fresh runtime, while loadIR returns it for the caller's runtime and filename. Any
 * failure leaves unchecked through sneaky.
 */
package lib.helltool.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class model_config_controller {
  // Serialized IR of the compiled Ruby script
  private static final String script_ir =
      "" +
          "";

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the string's contents reach the decoder
      // as raw bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/model_config_controller.rb"));
    } catch (Throwable t) { sneaky(t); }
  }

  /**
   * Decodes but does not run the script.
   */
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) { throw sneaky(t); }
  }

  // Rethrows any throwable without declaring it as checked
  private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
    // Casting to the unchecked type parameter lets a checked exception escape undeclared; the
    // RuntimeException return type only allows callers to write throw sneaky(t).
    throw (T) t;
  }
}
