/*
 * Decodes a JRuby IR scope kept as a string back into an IRScope. main runs it in a new runtime,
 * while loadIR decodes it for a caller's runtime under a caller-chosen name.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml_dashboard {

  private static final String script_ir = new StringBuilder()
        .append("")
		.append("")
        .toString();
		
  public static void main(String[] args) {
    try {
        Ruby runtime = Ruby.newInstance();
        // ISO-8859-1 turns each char of the string into exactly one byte with the same value.
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/lookml_dashboard.rb"));
    } catch (Throwable t) {
        throw rethrow$(t);
    }
  }
  
    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            // Checked exceptions leave unwrapped through rethrow$.
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
