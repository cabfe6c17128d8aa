/*
 * Runs a stored JRuby IR script, either as a standalone program through main or by handing its
 * decoded scope to a caller through loadIR. Both paths decode the same bytes and rethrow any
 * failure unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20161117125839_update_favorite_counts_on_content_usage_redo {
    /**
     * The text is turned back into bytes with ISO-8859-1, which maps each char to exactly one byte
     * value.
     */
    private static final String script_ir ="" +
            "";


    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.
            runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20161117125839_update_favorite_counts_on_content_usage_redo.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns, so this throw exists only to satisfy Java's definite-return
            // rules.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String className) {
        try {
            // className takes the place that main fills with the script's .rb path.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), className);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
