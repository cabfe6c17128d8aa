/*
 * Decodes a scope from bytes held in a class string constant, either running it in a new JRuby
 * runtime or returning it for a caller's runtime; any failure is rethrown unchanged.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class response_helpers {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so decoding gets the string's bytes
     * unaltered.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/helpers/response_helpers.rb"
                )
            );
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * irSource goes where main passes its fixed file path.
     */
    public static IRScope loadIR(Ruby ruby, String irSource) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                irSource
            );
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    /**
     * The unchecked cast lets checked exceptions escape unwrapped; callers write throw rethrow(e)
     * to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
