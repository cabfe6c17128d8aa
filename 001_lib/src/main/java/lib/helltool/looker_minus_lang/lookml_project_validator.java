/*
 * Decodes an embedded JRuby IR scope and either runs it in a new runtime from main or returns it
 * to a caller's runtime through loadIR, rethrowing any failure unwrapped.
 */
package lib.helltool.looker_minus_lang;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Holds the serialized JRuby IR of lookml_project_validator.rb and runs or loads it.
public class lookml_project_validator {
    /**
     * Both readers encode this string as ISO-8859-1, so each char maps to exactly one byte.
     */
    private static final String script_ir = new StringBuilder(
            "")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/looker-lang/lookml_project_validator.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The given name becomes the decoded scope's file name; the caller's runtime is only used for
     * decoding, and nothing runs here.
     */
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without wrapping it, bypassing checked-exception rules.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
