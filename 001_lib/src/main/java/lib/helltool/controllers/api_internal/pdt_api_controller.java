/*
 * Keeps a serialized JRuby IR scope as a string and decodes it back into a runnable scope. main
 * runs it in a fresh runtime, and loadIR returns it for a caller's runtime.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Ruby 脚本: lib/helltool/controllers/api_internal/pdt_api_controller.rb
 */
public class pdt_api_controller {

    /**
     * Decoded through ISO-8859-1, which maps each char 0–255 to exactly one byte, so the
     * serialized bytes come back unchanged.
     */
    private static final String script_ir = ""
    ;

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/controllers/api_internal/pdt_api_controller.rb"));
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), fileName);
        } catch (Throwable thrown) {
            // rethrow$ throws by itself, so this outer throw never runs; it only lets the method
            // end without a return.
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
