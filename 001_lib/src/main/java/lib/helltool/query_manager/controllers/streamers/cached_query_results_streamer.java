/*
 * Decodes a serialized JRuby IR script held in a string into an IRScope, then either runs it in a
 * fresh runtime from main or returns it to the caller through loadIR; both paths decode the same
 * bytes and rethrow any failure unchecked.
 */
package lib.helltool.query_manager.controllers.streamers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class cached_query_results_streamer {
    private final static String script_ir = new StringBuilder(""
            + "")
            .toString();

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        final IRScope tree;
        try {
            // ISO-8859-1 maps each char from 0 to 255 to a single byte of the same value, so the
            // string's characters come back as the serialized bytes.
            tree = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/streamers/cached_query_results_streamer.rb");
            runtime.runInterpreter(tree);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The caller supplies the runtime and the filename, and is responsible for running the
     * returned scope.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /** Rethrows any throwable without declaring checked exceptions. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
