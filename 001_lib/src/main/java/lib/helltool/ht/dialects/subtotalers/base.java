/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it as the top-level
 * script of a fresh Ruby runtime or returns it to a caller that supplies its own runtime.
 */
package lib.helltool.ht.dialects.subtotalers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class base {
    private static final String script_ir =
        "";

    public static void main(String[] args) {
        try {
            Ruby _runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's raw
            // bytes reach the decoder unchanged.
            IRScope tlScope = IRRuntimeHelpers.decodeScopeFromBytes(_runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/dialects/subtotalers/base.rb");
            _runtime.runInterpreter(tlScope);
        } catch (Throwable t) {
            // Checked exceptions escape undeclared and unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Unlike main, this uses the caller's runtime and file name and returns the scope without
     * running it.
     */
    public static IRScope loadIR(Ruby _runtime, String scopeFile) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(_runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), scopeFile);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
