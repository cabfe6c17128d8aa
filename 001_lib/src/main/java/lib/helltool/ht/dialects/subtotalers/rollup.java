/*
 * Decodes a serialized JRuby IR scope stored in a string constant, then either runs it in a new
 * runtime through main or returns it for a caller's runtime through loadIR. Both paths pass any
 * failure to rethrow, so checked exceptions escape undeclared.
 */
package lib.helltool.ht.dialects.subtotalers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class rollup {
    private static final String script_ir =
"";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's chars
            // come back as the raw bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/dialects/subtotalers/rollup.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable undeclared) {
            // rethrow throws before it can return, so this throw only marks the path as ending.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            // Unlike main, the caller chooses the runtime and the file name recorded for the
            // scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), file);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it is never checked and the throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
