/*
 * Decodes a Ruby script held as serialized JRuby IR in one string, then either runs it in a new
 * runtime or returns the decoded scope for a caller's runtime. Both paths read the string as
 * ISO-8859-1 bytes, one byte per char, and rethrow any failure unchecked.
 */
package lib.helltool.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class full_story_helper {
    // Serialized JRuby IR of the compiled script
    private static final String script_ir =
        "";

    /**
     * Ignores its arguments and always uses a fixed source path for the decoded scope.
     */
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                "lib/helltool/helpers/full_story_helper.rb"
            );
            ruby.runInterpreter(script);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Only decodes, using the caller's runtime and file name; nothing is run.
     */
    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                file
            );
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The generic cast is not checked at runtime, so the original throwable propagates and no
        // value is ever returned.
        throw (T) t;
    }
}
