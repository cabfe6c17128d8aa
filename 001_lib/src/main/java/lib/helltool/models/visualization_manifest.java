/*
 * Decodes a stored byte form of a Ruby IR scope into an IRScope, which main runs in a new JRuby
 * runtime and loadIR returns for a caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class visualization_manifest {

    private static final String script_ir =
        new StringBuilder()
            .append("").toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char up to 255 to one byte, so the string's chars come back as
            // the stored bytes.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/visualization_manifest.rb"));
        } catch (Throwable $t) {
            throw sneakyThrow($t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable $t) {
            throw sneakyThrow($t);
        }
    }

    // Sneak the checked exception through javac without type wrapping
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The return type only lets callers write throw sneakyThrow(...).
        throw (T) e;
    }

}
