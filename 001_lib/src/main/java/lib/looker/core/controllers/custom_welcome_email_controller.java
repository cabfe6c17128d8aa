/*
 * Starts a fresh JRuby runtime, decodes a serialized IR scope from the string held in this class,
 * and runs that scope in the interpreter; any failure is passed through rethrow.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loads and runs the precompiled Ruby IR of custom_welcome_email_controller.rb.
 */
public class custom_welcome_email_controller {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(final String[] arg) {
        try {
            final Ruby runtime = Ruby.newInstance();
            final IRScope scope = loadIR(runtime, "lib/looker/core/controllers/custom_welcome_email_controller.rb");
            runtime.runInterpreter(scope);
        } catch (final Throwable t) { throw rethrow(t); }
    }

    public static IRScope loadIR(final Ruby runtime, final String name) {
        try {
            // ISO-8859-1 maps each char from 0 to 255 to one byte with the same value, so the IR
            // bytes come back unchanged.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (final Throwable t) { throw rethrow(t); }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is erased, so this throws the original object; callers write throw
        // rethrow(t) only to end the catch block.
        throw (T) t;
    }
}
