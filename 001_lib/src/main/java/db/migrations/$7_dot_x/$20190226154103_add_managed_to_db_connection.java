/*
 * Keeps a migration's script as serialized JRuby IR. main runs it in a newly created Ruby runtime,
 * while loadIR decodes the same bytes against a given runtime and returns the unexecuted scope.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190226154103_add_managed_to_db_connection {
    /**
     * With ISO-8859-1 each char becomes one byte, so no byte is changed or dropped.
     */
    private static final String script_ir =
        new StringBuilder()
        .append("")
        .toString();
    /**
     * Builds a separate runtime for each call.
     */
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "db/migrations/7.x/20190226154103_add_managed_to_db_connection.rb"
                )
            );
        } catch (Throwable t) { sneakyThrow0(t); }
    }
    
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        // The try covers getBytes, which declares a checked encoding exception, and sneakyThrow0
        // rethrows it without wrapping.
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                scriptName
            );
        } catch (Throwable t) { throw sneakyThrow0(t); }
    }
    
    // Rethrows any throwable without declaring it as a checked exception.
    private static final <T extends Throwable> RuntimeException sneakyThrow0(Throwable t) throws T { throw (T)t; }
}
