/*
 * Starts a JRuby runtime, decodes an IR scope from the bytes of script_ir, and runs it in the
 * interpreter; failures surface as the original throwable through rethrow.
 */
package lib.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc {
    private static final String script_ir = new StringBuilder()
.append("").toString();


    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(loadIR(ruby, "lib/helltool/oidc.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns, and the throw here only tells the compiler that this path
            // ends.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's chars
        // become the IR bytes unchanged.
        try {
            // Use IRRuntimeHelpers to decode the IR from script_ir String
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does no check at runtime, and checked exceptions escape without
        // being declared.
        throw (T) thrown;
    }
}
