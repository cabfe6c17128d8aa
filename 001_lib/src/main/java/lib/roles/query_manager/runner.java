/*
 * Decodes the serialized Ruby IR held in script_ir into a scope and runs it in the interpreter of
 * a fresh JRuby runtime. loadIR decodes the same bytes into a scope for a caller's runtime and
 * file name without running it.
 */
package lib.roles.query_manager;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class runner {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to the single byte of the same value, so the
            // string turns back into its bytes unchanged.
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/roles/query_manager/runner.rb");
            runtime.runInterpreter(script);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Unlike main, this only returns the scope and leaves running it to the caller.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring or wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so it cannot fail, and the original throwable propagates as it
        // is.
        throw (T) thrown;
    }
}
