/*
 * Decodes the serialized JRuby IR held in script_ir into a scope, which main runs in a fresh
 * runtime and loadIR returns for a runtime the caller supplies. Both paths rethrow any failure
 * unwrapped through sneakyThrow.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class settings_api_controller {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the serialized
      // bytes one-to-one.
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/settings_api_controller.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
