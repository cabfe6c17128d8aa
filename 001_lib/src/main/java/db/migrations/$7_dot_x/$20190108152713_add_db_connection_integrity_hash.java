/*
 * Embeds a serialized JRuby IR scope for a migration script and turns it back into runnable code.
 * main decodes it into a new Ruby runtime and interprets it, while loadIR decodes it into a
 * runtime the caller supplies, under the caller's file name, without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190108152713_add_db_connection_integrity_hash {

    private static final String script_ir =
                    "";
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190108152713_add_db_connection_integrity_hash.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the string yields its
            // stored bytes unchanged.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, so callers need not declare it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
