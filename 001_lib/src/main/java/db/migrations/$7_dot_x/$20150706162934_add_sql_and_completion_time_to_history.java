/*
 * Holds a Ruby script as serialized JRuby IR text and decodes it into an IRScope, which main runs
 * in a new runtime and loadIR returns for a caller's runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150706162934_add_sql_and_completion_time_to_history {
    private static final String script_ir;

    public static void main(String[] args) {
        try {
            Ruby runtime;
            runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, so the string yields the IR bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20150706162934_add_sql_and_completion_time_to_history.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // Decodes without running; the scope takes whatever filename the caller passes.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, bypassing checked-exception declarations.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        script_ir = "";
    }
}
