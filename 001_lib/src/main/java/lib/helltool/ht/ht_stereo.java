/*
 * Decodes a serialized JRuby IR scope stored in a string. main runs it in a fresh runtime, and
 * loadIR returns it for a caller-supplied runtime.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_stereo {
    private static final String script_ir = (
        ""
      + "");

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();

            // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back
            // unchanged as the encoded IR bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/ht/ht_stereo.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            byte[] code = script_ir.getBytes("ISO-8859-1");
            // Unlike main, which hardcodes its path, the caller chooses the file name attached to
            // the decoded scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, code, filename);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
