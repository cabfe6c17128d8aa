/*
 * Decodes a serialized JRuby IR scope held in a string constant: main runs it in a fresh runtime,
 * while loadIR only decodes it for a caller's runtime under a given file name.
 */
package zaltara.lib.log;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class log_buffer {
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to the byte of the same value, so the string yields
      // its stored bytes unchanged.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
          "jvm-modules/lib/log/log_buffer.rb"));
    } catch (Throwable undeclared) {
      // Any failure, checked or not, leaves main as thrown, without wrapping.
      throw rethrow(undeclared);
    }
  }
  public static IRScope loadIR(Ruby runtime, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  // Rethrows any checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  private static final String script_ir = "";
}
