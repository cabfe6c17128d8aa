/*
 * Keeps a Ruby script as serialized JRuby IR in a string and decodes it into an IRScope with
 * IRRuntimeHelpers; main interprets that scope in a fresh runtime, while loadIR decodes it into
 * the caller's runtime under the given filename.
 */
package lib.helltool.git;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class git_connection_tests {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes gives back the stored byte values.
     */
    private static final String script_ir =

        "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(
                org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                        script_ir.getBytes("ISO-8859-1"),
                        "lib/helltool/git/git_connection_tests.rb"));
        } catch (Throwable t) {
            // Checked exceptions such as UnsupportedEncodingException leave unwrapped.
            throw rethrow(t);
        }

    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                        script_ir.getBytes("ISO-8859-1"),
                        filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }


    // Rethrows any throwable unchecked, without wrapping it
    private static  <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
