/*
 * Runs a stored Ruby script the same way. main interprets the embedded scope data in a new
 * runtime, and loadIR decodes that data under any scope id into a caller's runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20180706115910_add_content_metadata_slug {
    private static final String scriptIr =
"";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20180706115910_add_content_metadata_slug.rb"));
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scopeId) {
        try {
            // Each call decodes the embedded data again and caches nothing in this class.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scopeId);
        } catch (Throwable ex) {
            // Calling rethrow$ with throw lets the compiler see that this branch ends without a
            // return value.
            throw rethrow$(ex);
        }
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
