/*
 * Runs a Ruby script stored as serialized JRuby IR. main creates a fresh runtime, decodes the
 * stored bytes into a scope and interprets it, while loadIR decodes the same bytes for a
 * caller-supplied runtime and file name. Both pass every failure to rethrow.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class version_controller {
    // IR serializado del script Ruby, en bytes ISO-8859-1
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();

            // Cargar y ejecutar el script Ruby
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/controllers/version_controller.rb"));
        } catch (Throwable e) {
            // rethrow never returns; writing throw here only satisfies Java's rule that the catch
            // block must end abruptly.
            throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            // ISO-8859-1 maps each char below 256 to exactly one byte, so the string's characters
            // come back as the stored bytes.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Relanza cualquier Throwable sin declararlo
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the original Throwable propagates
        // unchanged.
        throw (T) thrown;
    }
}
