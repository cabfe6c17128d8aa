/*
 * Decodes serialized JRuby IR kept in a string constant into an interpreter scope, then either
 * runs it in a fresh Ruby runtime or returns it for a caller's runtime and scope name.
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_bigquery_standard_sql {
    /**
     * Read back through ISO-8859-1, which maps each char below 256 to the byte of the same value,
     * recovering the serialized bytes.
     */
    private static final String script_ir =
        "" +
        "" +
        "";

    public static void main(String[] argv) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/ht_dialect_bigquery_standard_sql.rb"));
        } catch (Throwable t) {
            // Any failure propagates unchecked and unwrapped, so callers see the original
            // exception type.
            throw rethrow(t);
        }
    }
    public static IRScope loadIR(Ruby runtime, String scope) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scope);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
