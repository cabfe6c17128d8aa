/*
 * Runs or loads a Ruby script held as a Latin-1 string of serialized IR through JRuby. main
 * interprets the decoded scope in a fresh runtime, while loadIR returns the decoded scope for a
 * runtime the caller supplies. Both pass failures on through rethrow$.
 */
package lib.helltool.tracking;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_usage {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string turns
            // back into its bytes unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/tracking/content_usage.rb"));
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // T is erased, so this cast is never checked and the original throwable escapes as is; the
        // declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
