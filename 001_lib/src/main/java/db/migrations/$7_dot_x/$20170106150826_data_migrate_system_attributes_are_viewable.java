/*
 * Rebuilds a JRuby IR script from a string: main runs it in a newly created runtime under its .rb
 * path, and loadIR only decodes it into an IRScope for a runtime and script name the caller
 * supplies. Both paths decode the same bytes.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170106150826_data_migrate_system_attributes_are_viewable {
    /**
     * The string is converted to bytes as ISO-8859-1, so every char below 256 yields one byte for
     * the IR decoder.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170106150826_data_migrate_system_attributes_are_viewable.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable t) {
            // Decoding failures reach the caller unchanged, even checked ones, because sneakyThrow
            // hides them from the compiler.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
