/*
 * Keeps a serialized JRuby IR scope in a string and turns it back into runnable Ruby code. main
 * decodes it into a new runtime and runs it at once, while loadIR decodes it into the caller's
 * runtime and returns the scope. Both paths use the same byte encoding and pass any failure up
 * unchecked.
 */
package lib.helltool.ht.ht_field_date;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date_time_base {
    /**
     * Each char holds one byte of the serialized IR, so it must be read back through ISO-8859-1,
     * which maps chars 0 to 255 one-to-one onto bytes.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/ht/ht_field_date/ht_field_date_time_base.rb"));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            // This only decodes; the caller decides when to run the returned scope, and under
            // which file name.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
