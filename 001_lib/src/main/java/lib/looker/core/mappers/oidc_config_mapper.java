/*
 * Rebuilds a serialized JRuby IR scope from a Latin-1 string, either running it in a fresh runtime
 * from main or returning it to a caller's runtime through loadIR.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_config_mapper {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] argv) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back as
            // the original bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/oidc_config_mapper.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable ex) {
            // rethrow never returns; the throw only lets this path end.
            throw oidc_config_mapper.<RuntimeException>rethrow(ex);
        }
    }

    /**
     * Unlike main, this uses the caller's runtime and file name and leaves running the scope to
     * the caller.
     */
    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
            return scope;
        } catch (Throwable ex) {
            throw oidc_config_mapper.<RuntimeException>rethrow(ex);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable tt) throws T {
        throw (T)tt;
    }
}
