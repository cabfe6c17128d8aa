/*
 * Decodes a serialized JRuby IR scope stored in a Latin-1 string and either runs it at once in a
 * new Ruby runtime or returns it for a caller's runtime. Both paths rethrow any failure unchanged.
 */
package lib.helltool.query_manager.data_access;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class main {
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string turns back into its
            // original bytes.
            IRScope intepreted = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/data_access/main.rb");
            ruby.runInterpreter(intepreted);
        } catch (Throwable t) { throw rethrow$(t); }
    }
    /**
     * Decodes without running; the caller chooses the runtime and the file name recorded for the
     * scope.
     */
    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
            return staticScope;
        } catch (Throwable t) { throw rethrow$(t); }
    }
    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable escapes as is; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
    // Serialized IR of the compiled Ruby script
    private static final String script_ir = "";
}
