/*
 * Turns a stored string into the bytes of a serialized JRuby IR scope and decodes it. main runs
 * the scope in a fresh runtime under a fixed script name, while loadIR decodes it for a caller's
 * runtime and filename. Failures are rethrown unchecked.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_element_api_controller {
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, keeping the bytes
            // identical to the string.
            byte[] bytesWithInvCharacters = script_ir.getBytes("ISO-8859-1");
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytesWithInvCharacters, "lib/helltool/controllers/api_internal/dashboard_element_api_controller.rb"));
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    /**
     * Decodes only and does not run the scope, so the caller chooses when to run it.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            byte[] bytesWithInvCharacters = script_ir.getBytes("ISO-8859-1");
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytesWithInvCharacters, filename);
        } catch (Throwable throwable) { throw sneakyThrow(throwable); }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the original throwable escapes as-is.
        throw (T) thrown;
    }
}
