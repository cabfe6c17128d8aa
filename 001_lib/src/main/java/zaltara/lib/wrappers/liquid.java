/*
 * Decodes an IR scope held as a string into a JRuby IRScope; main decodes and runs it in a fresh
 * runtime, while loadIR only decodes it against the caller's runtime and file name.
 */
package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class liquid {
  private static final String script_ir = "" +
    "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char up to 255 to the byte of equal value, so the string yields its
      // raw bytes.
      byte[] scopeBytes = script_ir.getBytes("ISO-8859-1");
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, scopeBytes, "jvm-modules/lib/wrappers/liquid.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable ex) {
      throw rethrow$(ex);
    }
  }

  public static IRScope loadIR(Ruby runtime, String fileName) {
    try {
      byte[] scopeBytes = script_ir.getBytes("ISO-8859-1");
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, scopeBytes, fileName);
      return scope;
    } catch (Throwable ex) {
      throw rethrow$(ex);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
