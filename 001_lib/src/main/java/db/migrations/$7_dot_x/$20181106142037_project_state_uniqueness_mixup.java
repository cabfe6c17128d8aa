/*
 * Turns a serialized JRuby IR script held in a string back into an executable scope. main builds a
 * fresh Ruby runtime, decodes the bytes under the script's .rb path and interprets them. loadIR
 * only decodes them, for the caller's runtime and name. Failures propagate unchanged via rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20181106142037_project_state_uniqueness_mixup {
    private static final String script_ir =
        new StringBuilder("").toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each character to exactly one byte, so the decoded byte values match
            // the string's characters.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                    script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20181106142037_project_state_uniqueness_mixup.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable without declaring it, so checked exceptions pass through unchanged.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
