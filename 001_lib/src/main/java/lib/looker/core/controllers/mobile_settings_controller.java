/*
 * Decodes a serialized JRuby IR scope stored as a string, then either runs it in a new runtime
 * (main) or returns it for a caller's runtime (loadIR), rethrowing any failure unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class mobile_settings_controller {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
            Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char up to 0xFF to one byte, so the string's chars come back as the
      // stored bytes.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/mobile_settings_controller.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static org.jruby.ir.IRScope loadIR(Ruby runtime, String source) {
    try {
      // Unlike main, the caller picks the runtime and the source name attached to the scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), source);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, including checked ones, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // sneakyThrow never returns normally; its return type only lets callers write throw.
    throw (T) thrown;
  }
}
