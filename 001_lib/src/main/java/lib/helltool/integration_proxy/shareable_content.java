/*
 * Stores a serialized Ruby IR scope as a Latin-1 string and passes it to JRuby: main runs it in a
 * new runtime, while loadIR only decodes it for a caller's runtime under the given filename.
 */
package lib.helltool.integration_proxy;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class shareable_content {
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, so the decoder receives the string's chars as
            // raw bytes.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/integration_proxy/shareable_content.rb"));
        } catch (Throwable $ex) {
            throw rethrow$($ex);
        }
    }
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable $ex) {
            throw rethrow$($ex);
        }
    }
    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is.
        throw (T) thrown;
    }
    private static final String script_ir = new StringBuilder()
        .append("").toString();
}
