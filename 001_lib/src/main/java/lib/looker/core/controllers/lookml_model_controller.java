/*
 * Decodes a serialized JRuby IR scope held in a string and runs it in a new Ruby runtime. main
 * interprets that scope under a fixed script path, while loadIR only decodes the same bytes under
 * a caller-given name and returns the scope.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml_model_controller {
    /**
     * Read back as ISO-8859-1, so each char becomes exactly one byte of the IR.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/lookml_model_controller.rb"
                )
            );
        } catch (Throwable t) {
            // rethrow always throws itself, so this throw only ends the branch for flow analysis.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
        // The cast to T is erased at runtime, so the original Throwable leaves unchanged.
        throw (T) ex;
    }
}
