/*
 * Decodes a serialized JRuby IR scope held in an embedded string, either running it in a new
 * runtime from main or returning it to a caller, with ISO-8859-1 mapping each character to one
 * byte.
 */
package lib.looker.core.mappers;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class integration_mapper {
    private static final String script_ir = ""
                                                + "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The scope is decoded against the same runtime that then interprets it.
            ruby.runInterpreter(decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "lib/looker/core/mappers/integration_mapper.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Lets callers supply their own runtime and source file name.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so nothing is checked and the throwable propagates as is.
        throw (T) thrown;
    }
}
