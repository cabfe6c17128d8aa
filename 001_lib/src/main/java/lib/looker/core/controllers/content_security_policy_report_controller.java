/*
 * Decodes a JRuby IR scope from the bytes of a class-held string, then either runs it in a new
 * Ruby runtime (main) or returns it for a caller's runtime (loadIR), rethrowing any failure
 * unchanged.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_security_policy_report_controller {
    private static final String scriptIr = (
        "" +
        ""
        );

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char 0–255 to the byte of the same value, so the string
            // round-trips to bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/controllers/content_security_policy_report_controller.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable thrown) {
            // The throw never happens; it only tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            // The name is recorded as the scope's file name, and the caller runs the returned
            // scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), name);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased, so a checked throwable escapes unwrapped.
        throw (T) t;
    }
}
