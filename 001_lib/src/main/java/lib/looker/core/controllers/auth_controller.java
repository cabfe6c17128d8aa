/*
 * Holds a serialized JRuby IR script and turns it into a runnable scope. main builds a fresh
 * runtime and interprets the decoded scope, while loadIR decodes it for a caller's runtime and
 * file name. Both pass failures through rethrow$.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class auth_controller {
    private static final String script_ir = new StringBuilder().append("").toString();

    public static void main(String[] args) {
        try {
            Ruby ruby__ = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the raw
            // IR bytes unchanged.
            ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby__, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/auth_controller.rb"));
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    public static IRScope loadIR(Ruby ruby, String str) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), str);
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring it (sneaky throw).
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape with no throws clause; callers write
        // throw only to satisfy flow analysis.
        throw (T) thrown;
    }
}
