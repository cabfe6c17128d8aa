/*
 * Turns a string-encoded JRuby IR scope back into an IRScope. main runs it at once in its own new
 * runtime, and loadIR returns it unexecuted for the caller's runtime and file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151030142415_add_editor_keybindings_to_users {
    private static final String script_ir = (
            ""
            );

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "db/migrations/7.x/20151030142415_add_editor_keybindings_to_users.rb"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            // rethrow is declared to return RuntimeException only so this can be a throw
            // statement; it never returns normally.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so checked throwables pass through without a
        // declared throws clause.
        throw (T)throwable;
    }
}
