/*
 * Decodes the IR scope held in script_ir into a JRuby IRScope: main runs it in a new runtime,
 * while loadIR returns it unrun, labelled with the caller's file name.
 */
package lib.looker.core.helpers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loads and runs the compiled Ruby IR of lib/looker/core/helpers/auth_helper.rb.
 */
public class auth_helper {
    private static final String script_ir;
    static {
        script_ir = 
"";
    }

    public static void main(String[] args) {
        try {
            Ruby instance = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to a single byte, so the decoder reads each
            // character of the string as one byte.
            instance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                instance, 
                script_ir.getBytes(StandardCharsets.ISO_8859_1),
                 "lib/looker/core/helpers/auth_helper.rb"));
        } catch (Throwable thrown) {
            // Writing throw before rethrow lets javac see the block end, though rethrow itself
            // throws first.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby instance, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                instance, 
                script_ir.getBytes(StandardCharsets.ISO_8859_1),
                 file);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast is unchecked and the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
