/*
 * Runs a Ruby script stored as serialized JRuby IR. main decodes the embedded bytes into a scope
 * and interprets it in a fresh runtime. loadIR decodes the same bytes under a scope name the
 * caller gives, for a runtime the caller supplies.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_mapper {
    // Serialized JRuby IR of the compiled Ruby script
    private final static String script_ir =
        ""+
        ""+
        "";

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the
            // string's chars become the IR bytes.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/query_mapper.rb"));
        } catch (Throwable excToRethrowUnV) {
            throw rethrowUnchecked(excToRethrowUnV);
        }
    }

    public static IRScope loadIR(Ruby runtime, String scopeName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable excToRethrowUnV) {
            throw rethrowUnchecked(excToRethrowUnV);
        }
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast to the inferred type lets a checked throwable escape undeclared, and the
        // declared return type only lets callers write throw.
        throw (T) t;
    }
}
