/*
 * Decodes a Ruby script stored as serialized JRuby IR, either running it in a fresh runtime or
 * returning the scope to a caller; both paths decode the same string.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class prefetch_mapper {
    // Serialized IR of the compiled Ruby script
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        Ruby ruby_obj = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char 0–255 into exactly one byte, so the string yields its
            // stored bytes.
            ruby_obj.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby_obj, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/prefetch_mapper.rb"));
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw only satisfies the missing return path.
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby_obj, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby_obj, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so checked throwables pass through undeclared.
        throw (T)t;
    }
}
