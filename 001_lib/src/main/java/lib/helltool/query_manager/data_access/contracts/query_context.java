/*
 * Rebuilds a serialized JRuby IR scope from the Latin-1 string constant and either runs it in a
 * fresh runtime from main or returns it to a caller through loadIR. Both paths pass any failure on
 * unchanged through rethrow.
 */
package lib.helltool.query_manager.data_access.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_context {
    /**
     * Read back as ISO-8859-1, which turns each char from 0 to 255 into one byte of the same
     * value.
     */
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope;
        try {
            // Gives the scope a fixed .rb path as its file name, whereas loadIR takes the name
            // from its caller.
            scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                "lib/helltool/query_manager/data_access/contracts/query_context.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable e) {
          // rethrow never returns normally, and throwing its result lets the compiler see that
          // this branch ends.
          throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
