/*
 * Decodes an embedded Ruby script scope from script_ir and runs or returns it. main starts a new
 * JRuby runtime and interprets the scope under a fixed .rb path, while loadIR decodes with the
 * caller's runtime and filename and returns the scope so the caller decides when to run it.
 */
package db.migrations.$7_dot_x;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140521192704_add_raw_column_to_mail_job {
    private static final String script_ir =  "" +
            "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "db/migrations/7.x/20140521192704_add_raw_column_to_mail_job.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Nothing is cached in this class, so every call converts the string and decodes a new
            // scope again.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), filename);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
