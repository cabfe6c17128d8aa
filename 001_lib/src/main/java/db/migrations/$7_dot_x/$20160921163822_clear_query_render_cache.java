/*
 * Decodes a Ruby migration script from serialized JRuby IR. main builds its own runtime, names the
 * scope after the script's path and interprets it, while loadIR returns the decoded scope for a
 * caller's runtime and file without running it. Errors are thrown as-is through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160921163822_clear_query_render_cache {
    // Serialized JRuby IR of the compiled script
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();
    public static void main(String[] args) {
        try {
            Ruby sigletonRuby = Ruby.newInstance();
            sigletonRuby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(sigletonRuby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160921163822_clear_query_render_cache.rb"));
            return;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            // Each char encodes one byte under ISO-8859-1, so the IR bytes come back unchanged.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because of erasure nothing is checked at runtime, so the throwable is rethrown as its
        // own type and is never wrapped.
        throw (T) thrown;
    }
}
