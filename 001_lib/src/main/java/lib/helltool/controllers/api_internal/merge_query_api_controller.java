/*
 * Runs or loads a Ruby script kept as serialized JRuby IR. main decodes it into a fresh runtime
 * and interprets it, while loadIR decodes it for a caller's runtime and filename. Failures pass
 * through rethrow$ unwrapped.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Entry point for a precompiled Ruby script
public class merge_query_api_controller {
    /**
     * ISO-8859-1 encoding maps each char to one byte, so this string carries raw IR bytes.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/merge_query_api_controller.rb"));
        } catch (Throwable thrown) {
            // rethrow$ always throws itself; the throw keyword only tells the compiler control
            // ends here.
            throw rethrow$(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables escape undeclared.
        throw (T) thrown;
    }
}
