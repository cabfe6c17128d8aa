/*
 * Decodes a serialized JRuby IR scope held in a string, either running it in a new Ruby runtime
 * from main or returning it to a caller's runtime through loadIR.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class stream_helpers {

    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby _rt = Ruby.newInstance();

            // ISO-8859-1 maps each char to one byte, recovering the stored bytes.
            _rt.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(_rt, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/stream_helpers.rb")
            );
        } catch (Throwable t) { throw rethrow$(t); }
    }

    public static IRScope loadIR(Ruby _rt, String filename) {
        try {
        // Decodes with the caller's filename, not main's fixed path.
        return IRRuntimeHelpers.decodeScopeFromBytes(_rt, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) { throw rethrow$(t); }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
