/*
 * Decodes a Ruby IR scope stored in script_ir, then either runs it in a new JRuby runtime or
 * returns it for a caller's runtime; both paths send failures through rethrow$.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class theme_controller {
    private final static String script_filename = "lib/looker/core/controllers/theme_controller.rb";
    private final static String script_ir = new StringBuilder()
            .append("")
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string's
            // chars map straight to bytes.
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), script_filename));
        } catch(Throwable _t) {
            throw rethrow$(_t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch(Throwable _t) {
            throw rethrow$(_t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape; the RuntimeException return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
