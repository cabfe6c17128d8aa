/*
 * Runs, or hands back, a Ruby script kept as serialized JRuby IR in a string constant. Both
 * methods turn the string into bytes with ISO-8859-1 and decode them into an IRScope. main
 * interprets the scope in a new runtime, while loadIR returns it for the caller's runtime.
 * Failures are rethrown unchanged by rethrow$.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class playground_api_controller {
    /**
     * Embedded JRuby IR (Intermediate Representation) for
     * lib/helltool/controllers/api_internal/playground_api_controller.rb,
     * stored as a string of ISO-8859-1 bytes.
     */
    private static final String script_ir =
                        ""
        ;

    public static void main(final String[] args) {
        try {
            final Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                    "lib/helltool/controllers/api_internal/playground_api_controller.rb"
                )
            );
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The script is not run here, and the decoded scope carries the caller's irFileName.
     */
    public static IRScope loadIR(final Ruby runtime, final String irFileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                irFileName
            );
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable propagates as itself. The
        // RuntimeException return type only lets callers write "throw", and the method never
        // returns.
        throw (T) thrown;
    }
}
