/*
 * Decodes the serialized JRuby IR in script_ir into an IRScope for a migration script, then either
 * interprets it in a new Ruby runtime from main or returns it through loadIR. Both paths read the
 * string as ISO-8859-1, which maps each char to one byte.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151103110434_add_sql_query_to_history {
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope result;
        try {
            // main labels the scope with a fixed .rb path, while loadIR uses the caller's file
            // name.
            result = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151103110434_add_sql_query_to_history.rb");
        } catch(Throwable e) {
            throw rethrow$(e);
        }

        ruby.runInterpreter(result);
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch(Throwable e) {
            throw rethrow$(e);
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
