/*
 * Runs a Ruby script in an embedded JRuby interpreter by decoding an intermediate-representation
 * scope from the bytes of script_ir. main builds a new runtime and interprets that scope under the
 * script's path, while loadIR decodes the same bytes for a caller's runtime and symbol. Both send
 * any failure through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;

public class $20161115134206_update_favorite_count_on_content_usage {

    /**
     * Read as ISO-8859-1 bytes, which map each char to one byte.
     */
    private static final String script_ir =
            "" +
                    "";

    public static void main(String[] args) {
        try {
            // Each call builds its own runtime, so runs share no interpreter state.
            Ruby runtime = org.jruby.Ruby.newInstance();
            runtime.runInterpreter(
                    org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                            script_ir.getBytes("ISO-8859-1"),
                            "db/migrations/7.x/20161115134206_update_favorite_count_on_content_usage.rb"));
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    /**
     * Returns the decoded scope without running it.
     */
    public static org.jruby.ir.IRScope loadIR(Ruby runtime, String symbol) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                    script_ir.getBytes("ISO-8859-1"), symbol);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Throws any throwable without declaring it, so checked exceptions pass through unchanged.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never fails and the original throwable
        // propagates as is.
        throw (T) thrown;
    }
}
