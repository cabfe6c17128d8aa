/*
 * Turns a Ruby script stored as serialized JRuby IR in a string into an IRScope. main decodes it
 * and runs it in a fresh runtime, while loadIR decodes it into the caller's runtime under a given
 * file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200107142337_vis_config_defaults {
    private static final String script_ir =
                                                   (      ""
                                                   + ""
                                                   + "");
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to one byte, so the string gives back its bytes
            // unchanged before decoding.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,  script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200107142337_vis_config_defaults.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    };
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // The caller's fileName labels the decoded scope in place of main's fixed path.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, so callers need not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable escape as-is, so the declared return
        // never happens.
        throw (T) thrown;
    }
}
