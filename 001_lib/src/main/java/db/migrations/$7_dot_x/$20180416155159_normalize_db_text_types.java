/*
 * Decodes a stored JRuby IR scope for a database migration script, either running it in a new
 * runtime from main or returning it to a caller's runtime through loadIR; both read the string as
 * ISO-8859-1 bytes and rethrow failures unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20180416155159_normalize_db_text_types {
    /**
     * ISO-8859-1 turns each char into exactly one byte, so this string carries raw IR bytes.
     */
    private static final String script_ir = "" +
"" +
"";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, $20180416155159_normalize_db_text_types.script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20180416155159_normalize_db_text_types.rb"));
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // The caller supplies the runtime and file name, and the scope is returned without
            // being run.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, $20180416155159_normalize_db_text_types.script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The erased cast lets the original throwable pass unchanged; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
