/*
 * Decodes the SCRIPT bytes into a JRuby IR scope. main runs that scope in a fresh runtime, while
 * loadIR returns it for a runtime the caller supplies. Both paths rethrow any failure unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class saml_config {

    // Serialized IR of the compiled Ruby script
    private static final String SCRIPT = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        Ruby ruby$instance = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char into exactly one byte.
            byte[] code = SCRIPT.getBytes("ISO-8859-1");
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby$instance, code, "lib/helltool/models/saml_config.rb");
            ruby$instance.runInterpreter(scope);
        } catch (Throwable t) {
            // sneakyThrow never returns; the outer throw only satisfies Java's return-path rule.
            throw saml_config.sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            byte[] code = SCRIPT.getBytes("ISO-8859-1");
            // Unlike main's fixed path, the caller's scriptName names the decoded scope.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, code, scriptName);
            return scope;
        } catch (Throwable t) {
            throw saml_config.sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw ( T) t;
    }
}
