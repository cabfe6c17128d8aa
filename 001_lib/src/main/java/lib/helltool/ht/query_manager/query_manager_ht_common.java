/*
 * Decodes a JRuby IR scope held in a string, reading each char as one ISO-8859-1 byte. main
 * interprets the scope in a fresh Ruby runtime under a fixed source path, and loadIR returns it
 * under the caller's runtime and file name.
 */
package lib.helltool.ht.query_manager;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_manager_ht_common {
    private static final String script_ir = new StringBuilder()
        .append("")
    .toString();

    public static void main(String args[]) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                script_ir.getBytes("ISO-8859-1"),
                               "lib/helltool/ht/query_manager/query_manager_ht_common.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the scope without running it, so the caller chooses when to execute it.
     */
    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                script_ir.getBytes("ISO-8859-1"),
                file);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without the compiler requiring it to be declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged.
        throw (T)t;
    }
}
