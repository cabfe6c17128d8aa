/*
 * Decodes a Ruby script held as serialized IR bytes in a string constant. main runs it in a fresh
 * JRuby runtime, while loadIR returns the decoded scope for a caller-supplied runtime. Both route
 * failures through rethrow.
 */
package lib.helltool.query_manager.controllers.streamers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class long_poll_query_results_streamer {
    /**
     * The bytes are stored as chars. ISO-8859-1 maps each char 0–255 to exactly one byte, so they
     * round-trip unchanged.
     */
    private static final String script_ir = 
        "";

    
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // The fixed .rb path becomes the decoded scope's filename.
            runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/streamers/long_poll_query_results_streamer.rb"
                )
            );
        } catch (Throwable thrown) {
            // rethrow always throws; the outer throw only satisfies definite-return checks.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Only decodes; running the scope is left to the caller.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime, script_ir.getBytes("ISO-8859-1"), filename
            );
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
