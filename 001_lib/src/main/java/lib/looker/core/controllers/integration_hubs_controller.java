/*
 * Decodes a serialized JRuby IR scope stored in a string, either running it in a new runtime or
 * returning it for the caller's runtime; any failure is rethrown unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class integration_hubs_controller {
    /**
     * ISO-8859-1 maps each character to exactly one byte, so both decoders recover the stored
     * bytes unchanged.
     */
    private static final String script_ir =
"" +
"";

    public static void main(String[] args) {
        try {
            Ruby instance = Ruby.newInstance();
            instance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(instance,
                script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/integration_hubs_controller.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the scope without running it, labelled with scopeName instead of the fixed file
     * path.
     */
    public static IRScope loadIR(Ruby instance, String scopeName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(instance,
                script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
