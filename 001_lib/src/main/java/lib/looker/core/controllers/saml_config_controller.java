/*
 * Decodes a serialized JRuby IR scope held in a string constant, then either runs it in a fresh
 * runtime or hands it to a caller's runtime.
 */
package lib.looker.core.controllers;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class saml_config_controller {
    private static final String script_ir =
                "";

    public static void main(String[] args) {
        try {

            Ruby ruby = Ruby.newInstance();

            // ISO-8859-1 maps each char below 256 to one byte, so the string turns back into its
            // stored bytes unchanged.
            ruby.runInterpreter(decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "lib/looker/core/controllers/saml_config_controller.rb"));

        } catch (Throwable undeclared) {
            // rethrow never returns normally; the throw only marks this as an exit.
            throw rethrow(undeclared);
        }
    }
    /**
     * Decodes against the caller's runtime without running it.
     */
    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return decodeScopeFromBytes(runtime, script_ir.getBytes(ISO_8859_1), fileName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
