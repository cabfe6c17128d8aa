/*
 * Decodes a JRuby IR scope held in a string constant, then runs it in a new Ruby runtime or
 * returns it for a given runtime and path.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20181004102917_project_state_in_db {
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, so the encoded bytes come back unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20181004102917_project_state_in_db.rb"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filePath) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filePath);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    private static final String script_ir = "" +
            "";
    // Exception processing
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        // The erased generic cast lets any checked Throwable escape undeclared; the return type
        // lets callers write throw.
        throw (T) e;
    }
}
