/*
 * Decodes the bytes of script_ir into a JRuby IR scope. main interprets that scope in a new Ruby
 * runtime, while loadIR hands the decoded scope to a caller that owns the runtime and chooses the
 * filename.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140722161352_move_visible_ui_sections_to_query {
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The fixed path string is the filename the decoder attaches to the scope it builds.
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "db/migrations/7.x/20140722161352_move_visible_ui_sections_to_query.rb"
                )
            );
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Unlike main, this neither creates a runtime nor runs anything, so running the returned scope
     * is the caller's job.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Because T is inferred at each call as an unchecked type, the compiler does not require
        // the cast throwable to be declared or caught.
        throw (T) thrown;
    }

    private static final String script_ir =
        ""
    ;
}
