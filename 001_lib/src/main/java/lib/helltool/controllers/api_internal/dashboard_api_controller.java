/*
 * Starts a JRuby runtime, decodes a serialized IR scope kept in a string constant, and runs it in
 * the interpreter. main gets the scope from loadIR, then passes it to runInterpreter.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_api_controller {
    private static final String scriptIr =
            "" +
                    "" +
                    "";

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        IRScope script = loadIR(runtime, "lib/helltool/controllers/api_internal/dashboard_api_controller.rb");
        runtime.runInterpreter(script);
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            // ISO-8859-1 maps each char below 256 to one byte of the same value, so the decoder
            // sees the string's chars as raw bytes.
            return IRRuntimeHelpers
                    .decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), name);
        } catch (Throwable e) {
            // rethrow never returns; the throw only satisfies the compiler, so any failure reaches
            // the caller unchanged.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
