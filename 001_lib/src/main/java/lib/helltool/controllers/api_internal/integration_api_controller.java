/*
 * Rebuilds a Ruby script from a string of serialized JRuby IR and either runs it in a fresh
 * runtime from main or returns the scope through loadIR. Both paths decode through
 * IRRuntimeHelpers and rethrow any failure without wrapping it.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class integration_api_controller {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // ISO-8859-1 turns each character 0–255 into the byte of the same value, so the
            // string's characters become the IR bytes one for one.
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/integration_api_controller.rb"));
        } catch (Throwable undeclared) {
            // rethrow never returns normally; writing throw here lets the compiler see the catch
            // block ends.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby __ruby__, String filename) {
        try {
            // Unlike main, the caller's filename labels the decoded scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
