/*
 * Decodes serialized JRuby IR, stored as a Latin-1 string, back into an executable scope. main
 * runs it in a fresh runtime, while loadIR only decodes it into a caller's runtime under a
 * caller-chosen path. Any failure escapes unchecked through rethrow.
 */
package lib.helltool.models.encrypted;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_config {
    private static final String script_ir =
            "" +
            "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 turns each char into exactly one byte, so the decoder receives the chars
            // byte for byte.
            runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/models/encrypted/oidc_config.rb")
            );
        } catch (Throwable undeclared) {
            // rethrow never returns; throwing its result tells the compiler this path ends.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby runtime, String classBasePath) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), classBasePath);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
