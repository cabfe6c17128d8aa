/*
 * Decodes a serialized JRuby IR scope kept as a string. main runs it in a new runtime under a
 * fixed script path, while loadIR only returns it for a runtime and filename the caller supplies.
 */
package lib.helltool.core_ext.puma;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class minissl_socket {

  private static final String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char into one byte, giving back the raw bytes the decoder reads.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/core_ext/puma/minissl_socket.rb"));
    } catch(Throwable t) {
      throw rethrow$(t);
    }
  }

  public static org.jruby.ir.IRScope loadIR(Ruby ruby, String filename) {
    IRScope scope = null;
    try {
      scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch(Throwable t) {
      throw rethrow$(t);
    }
    return scope;
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
