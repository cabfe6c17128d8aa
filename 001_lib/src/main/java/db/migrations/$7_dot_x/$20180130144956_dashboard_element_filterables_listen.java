/*
 * Keeps serialized JRuby IR in a string; main decodes it under a fixed .rb path in a new runtime
 * and runs it, while loadIR decodes it for a runtime and name the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * JRuby IR representation of a migration
 */
public class $20180130144956_dashboard_element_filterables_listen {
    private static final String script_ir = new StringBuilder("")
    .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20180130144956_dashboard_element_filterables_listen.rb"));
        } catch (Throwable undeclared$) {
            // Any throwable from encoding, decoding or running, checked ones included, leaves main
            // unchanged through rethrow$.
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
