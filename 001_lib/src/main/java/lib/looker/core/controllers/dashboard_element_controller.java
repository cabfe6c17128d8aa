/*
 * Interprets or hands back a serialized JRuby IR scope stored in a string: main builds its own
 * Ruby runtime and runs the decoded scope, while loadIR decodes it for a caller's runtime and
 * scope id.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_element_controller {

    private static final String script_ir = new StringBuilder()
        .append("")
    	.toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The bytes are taken as ISO-8859-1 so each char becomes exactly one byte.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
              script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/dashboard_element_controller.rb"));
        } catch (Throwable undeclared$) {
            // rethrow$ never returns, and the throw only satisfies the compiler.
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scopeId) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby,
              script_ir.getBytes("ISO-8859-1"), scopeId);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
