/*
 * Decodes a serialized JRuby IR scope kept in a string constant, and either runs it in a new Ruby
 * runtime when launched as a program or hands the decoded scope to a caller that supplies its own
 * runtime and file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190910135257_add_user_attribute_column_permanent {
    /**
     * Read as ISO-8859-1 so that each char 0–255 becomes exactly one byte of the encoded IR.
     */
    private static final String script_ir = "";

    public static void main(String args[]) {
        try {
            // Create a new Ruby runtime
            Ruby ruby = Ruby.newInstance();

            // The scope gets a fixed .rb path as its file name, whereas loadIR takes the name from
            // its caller.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190910135257_add_user_attribute_column_permanent.rb"));
        } catch (Throwable t) {
            // rethrow never returns, and writing "throw" here only satisfies the compiler's flow
            // checks.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable, checked or not, propagates
        // unwrapped.
        throw (T) thrown;
    }
}
