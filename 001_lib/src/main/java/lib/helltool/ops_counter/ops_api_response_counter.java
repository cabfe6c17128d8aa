/*
 * Decodes the serialized Ruby scope held in script_ir into a JRuby IRScope, then either runs it in
 * a fresh runtime from main or returns it for a caller-supplied runtime through loadIR.
 */
package lib.helltool.ops_counter;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ops_api_response_counter {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string's bytes reach the
            // decoder unchanged.
            IRScope __script__ = IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ops_counter/ops_api_response_counter.rb");
            __ruby__.runInterpreter(__script__);
        } catch (Throwable undeclared) {
            // The throw here only lets this line end the method; rethrow itself always throws
            // first.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby __ruby__, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes(StandardCharsets.ISO_8859_1), name);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
