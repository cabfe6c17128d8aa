/*
 * Decodes a serialized JRuby IR scope stored in this class, either running it in a new runtime
 * (main) or returning it for a caller-supplied runtime (loadIR); any failure is rethrown
 * unchanged.
 */
package lib.helltool.controllers.api_internal;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_errors_api_controller {
    /**
     * Converted to bytes with ISO-8859-1, so each char maps to exactly one byte value.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(Charset.forName("ISO-8859-1")), "lib/helltool/controllers/api_internal/content_errors_api_controller.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Unlike main, this does not run the scope, and the caller chooses the file name attached to
     * it.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(Charset.forName("ISO-8859-1")), filename);
            return scope;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape undeclared; this never returns
        // normally, so callers' throw is only for flow analysis.
        throw (T) thrown;
    }
}
