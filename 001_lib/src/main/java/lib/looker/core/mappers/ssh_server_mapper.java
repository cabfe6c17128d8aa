/*
 * Carries a serialized JRuby IR scope in a string constant. main decodes that scope and interprets
 * it in a new Ruby instance. loadIR only decodes it, against a given runtime and file name,
 * leaving execution to the caller.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ssh_server_mapper {
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The whole program runs inside runInterpreter; the try block turns checked exceptions
            // into unchecked throws.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/ssh_server_mapper.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }


    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Nothing is cached, so every call pays the full decoding cost.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }


    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The declared RuntimeException return lets callers write "throw rethrow$(…)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }


    /**
     * Read back with ISO-8859-1, a single-byte charset, so character codes map directly to byte
     * values.
     */
    private static final String script_ir =
        "";
}
