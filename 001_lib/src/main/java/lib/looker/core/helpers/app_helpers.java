/*
 * Decodes a serialized JRuby IR scope held in script_ir and either runs it in a fresh Ruby runtime
 * or returns it for a caller's runtime. Any failure is rethrown unchanged through sneakyThrow.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class app_helpers {

    /**
     * ISO-8859-1 maps each char 0–255 to exactly one byte, so the decoded bytes match the stored
     * string.
     */
    private static final String script_ir = "" +
            "";


    public static void main(String[] interpreterArgs) {
        try {
            Ruby runtime = Ruby.newInstance();
            // The scope is labelled with a fixed file name, whereas loadIR takes the caller's
            // name.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/helpers/app_helpers.rb"
            ));
        } catch (Throwable thrown) {
            // sneakyThrow itself throws, so the outer throw is never reached and is there only to
            // satisfy Java's rules for method exits.
            throw sneakyThrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes("ISO-8859-1"),
                    fileName);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and performs no runtime check.
        throw (T) thrown;
    }
}
