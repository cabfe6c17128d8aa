/*
 * Holds serialized JRuby IR in script_ir. main decodes it into a fresh runtime under a fixed .rb
 * path and runs it. loadIR decodes it into a given runtime without running it. Errors from either
 * route pass through rethrow unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class delegate_oauth_test_mapper {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            byte[] bytes = script_ir.getBytes("ISO-8859-1");
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, "lib/looker/core/mappers/delegate_oauth_test_mapper.rb");
            runtime.runInterpreter(script);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the decoded scope without running it. The caller's runtime and filename decide where
     * it lives and how it is labelled, and the caller chooses when to interpret it.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            byte[] bytes = script_ir.getBytes("ISO-8859-1");
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because the generic cast is erased, checked exceptions such as a decode failure escape
        // main and loadIR without a throws clause.
        throw (T) thrown;
    }
}
