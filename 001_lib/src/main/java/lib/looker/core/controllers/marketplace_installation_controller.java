/*
 * Decodes a stored Ruby IR scope with JRuby, then either runs it in a new runtime from main or
 * returns it unrun to a caller's runtime through loadIR.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_installation_controller {
    /**
     * ISO-8859-1 maps each char to one byte, so the decoder gets these bytes back unchanged.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .append("")
            .toString();

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/marketplace_installation_controller.rb"));
        } catch(Throwable t) {
            // Writing throw here lets the compiler see that the method ends.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Unlike main, the caller supplies both the runtime and the filename.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Erasure makes this cast unchecked, so checked exceptions pass through as they are.
        throw (T) t;
    }
}
