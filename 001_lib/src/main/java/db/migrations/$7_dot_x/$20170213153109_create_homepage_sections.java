/*
 * Turns the serialized JRuby IR held in script_ir into a scope: main decodes it and runs it in a
 * new runtime, while loadIR decodes it for a caller's runtime without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170213153109_create_homepage_sections {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value, so the
            // string's chars come back as the exact IR bytes.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170213153109_create_homepage_sections.rb"));
        } catch (Throwable __t__) {
            throw rethrow$(__t__);
        }

    }

    public static IRScope loadIR(Ruby runtime, String script) {
        try {
            // The script argument only names the file for the decoder; the bytes always come from
            // script_ir.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), script);
        } catch (Throwable __t__) {
            throw rethrow$(__t__);
        }

    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
