/*
 * Runs a Ruby script stored as serialized JRuby IR: main decodes it under the script path in a
 * fresh runtime and interprets it, while loadIR decodes the same bytes under a caller-given scope
 * id.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_validation_mapper {

    /**
     * Holds the IR bytes as chars, and ISO-8859-1 turns each char back into exactly one byte.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String args[]) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                    script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/content_validation_mapper.rb"));
        } catch(Throwable t) {
            // rethrow never returns, and the outer throw only satisfies the compiler's
            // reachability check.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String scopeId) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeId);
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
