/*
 * Turns the script_ir string into bytes, one byte per char under ISO-8859-1, and decodes them into
 * a JRuby IRScope. main runs that scope in a fresh runtime, while loadIR returns it for a caller's
 * runtime. Any decoding failure is passed on unchecked through rethrow$.
 */
package lib.helltool.log.messages;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class sequel_info_message {
    private static final String script_ir = new StringBuilder()
                        .append("")
                        .toString();

    public static void main(String[] args) {
        // Set up runtime
        Ruby ruby = Ruby.newInstance();

        // Decode and load the IRScope from bytes
        IRScope script = null;
        try {
            // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the
            // string's chars reach the decoder unchanged.
            script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/log/messages/sequel_info_message.rb");
        } catch (Throwable t) {
            throw rethrow$(t);
        }

        // Run the script
        ruby.runInterpreter(script);
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates with its own
        // type.
        throw (T) thrown;
    }
}
