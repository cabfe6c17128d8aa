/*
 * Decodes an embedded byte string into a JRuby IRScope, which main runs in a new runtime and
 * loadIR returns to a caller's runtime under the given file name; failures pass through rethrow
 * unwrapped.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class render_manager_api_controller {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Under ISO-8859-1 each char below 256 becomes one byte of the same value, so the
            // string carries raw bytes intact.
            IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                "lib/helltool/controllers/api_internal/render_manager_api_controller.rb"
            );
            ruby.runInterpreter(staticScope);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes the IR embedded in this class into a scope for the given file name.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables escape undeclared; the return
        // type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
