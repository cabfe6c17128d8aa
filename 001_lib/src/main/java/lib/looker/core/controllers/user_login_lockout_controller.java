/*
 * Decodes a serialized JRuby IR scope held in a string: main builds a fresh runtime and runs the
 * scope, while loadIR hands the scope to a caller's runtime unexecuted, and both rethrow any
 * failure unchecked.
 */
package lib.looker.core.controllers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_login_lockout_controller {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes recovers the exact byte sequence the
     * decoder reads.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
    .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/looker/core/controllers/user_login_lockout_controller.rb"));
        } catch (Throwable undeclared$) {
            // rethrow$ throws itself; the outer throw only satisfies Java's flow checks.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The caller's fileName labels the decoded scope.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
