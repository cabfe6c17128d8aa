/*
 * Turns a serialized JRuby IR script, held as a string, back into an IRScope. main runs that scope
 * in a fresh Ruby runtime, while loadIR returns it for a caller's runtime under the caller's file
 * name, and both pass any failure on unchanged.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class spaces_api_controller {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();

            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string's chars come back
            // as the stored bytes.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/spaces_api_controller.rb"));
        }
        catch (Throwable x) {
            // rethrow$ never returns; writing throw here only tells the compiler this path ends.
            throw rethrow$(x);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable x) {
            throw rethrow$(x);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
