/*
 * Turns a Ruby script kept as serialized JRuby IR in a string back into an IRScope. main runs that
 * scope in a fresh runtime, while loadIR returns it to a caller. Both paths decode the same bytes
 * and pass any failure through rethrow$.
 */
package lib.helltool.ht.ht_field_date;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Filename: lib/helltool/ht/ht_field_date/ht_field_date_xhour.rb
public class ht_field_date_xhour {
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the string's chars come
            // back as the bytes the decoder reads.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/ht_field_date/ht_field_date_xhour.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    } // main

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            // The caller's file name is used instead of the fixed path that main passes.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), file);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    } // loadIR

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    } // rethrow$
}
