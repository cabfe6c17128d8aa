/*
 * Decodes one serialized JRuby IR string into an IRScope; main runs it in a new runtime, while
 * loadIR returns it for a caller-supplied runtime.
 */
package lib.helltool.ht.dialects.information_schema;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class recursive_jdbc_information_schema {
    private static final String script_ir = new StringBuilder("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 turns each char up to 0xFF into one byte of the same value, so the string
            // yields the bytes the decoder reads.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/information_schema/recursive_jdbc_information_schema.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String className) {
        try {
            // className takes the place of the script path that main passes.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), className);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure makes this cast unchecked, so the RuntimeException return type only lets callers
        // write throw.
        throw (T) t;
    }
}
