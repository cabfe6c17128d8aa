/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new runtime or
 * returns it to a caller. Any failure is rethrown unchecked.
 */
package db.migrations.$21_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20210204155349_add_indexed_at_field {
    // script_ir is used to house the compiled IR(intermediate representation) of the script object.
    private static final String script_ir =
        new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, so the bytes match the stored form char for
            // char.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/21.x/20210204155349_add_indexed_at_field.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The caller supplies the runtime and filename and gets the scope back unrun.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is erased, so the cast never fails and checked exceptions escape unwrapped.
        throw (T)t; // rely on vacuous cast
    }
}
