/*
 * Decodes a Ruby script held as serialized IR in a string into an IRScope. main creates its own
 * Ruby runtime and interprets the scope under a fixed .rb path, and loadIR gives the caller the
 * undecoded-to-run scope for its own runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170921162511_add_after_connect_statements_to_dbconnection {
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();

            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170921162511_add_after_connect_statements_to_dbconnection.rb"));
        } catch (Throwable undeclared) {
            // getBytes with a charset name can throw a checked exception, and rethrow lets it and
            // any runtime failure leave main unwrapped.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
