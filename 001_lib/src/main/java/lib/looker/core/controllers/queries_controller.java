/*
 * Loads a JRuby script stored as serialized intermediate representation in a string constant. main
 * and loadIR both turn it into ISO-8859-1 bytes, which maps each char to one byte unchanged, and
 * decode it into an IR scope; main interprets it in a new runtime, while loadIR returns it for the
 * caller's runtime.
 */
package lib.looker.core.controllers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class queries_controller {
    private static final String script_ir =
              "" // Intermediate representation of the looker/core/controllers/queries_controller script
            + "";

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/looker/core/controllers/queries_controller.rb"));
        } catch (Throwable undeclared) {
            // rethrow never returns, so this throw is never reached.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), name);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables escape undeclared.
        throw (T) thrown;
    }
}
