/*
 * Decodes a serialized JRuby IR scope kept in a string constant, then either runs it in a new
 * runtime (main) or returns it for a caller's runtime (loadIR); both rethrow any failure
 * unchecked.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class theme_mapper {
    private static final String script_ir = new StringBuilder()
        .append("") .toString();
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string yields its raw
            // bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/theme_mapper.rb"));
        } catch (Throwable t) {
            throw sneaky_throw(t);
        }
    }
    public static IRScope loadIR(Ruby runtime, String result_bytes_file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), result_bytes_file);
        } catch (Throwable t) {
            throw sneaky_throw(t);
        }
    }
    // Rethrows any throwable without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky_throw(Throwable ex) throws T {
        // The erased cast never fails, so the original throwable escapes as-is; the return type
        // only lets callers write throw.
        throw (T)ex;
    }
}
