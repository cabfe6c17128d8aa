/*
 * Rebuilds a serialized JRuby IR script from a string, either running it in a fresh runtime from
 * main or returning the decoded scope to a caller's runtime via loadIR.
 */
package lib.helltool.ht.ht_field_date;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date_quarter {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so the stored bytes decode unchanged.
     */
    private static final String script_ir =
        "";

    public static void main(String[] arg) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_date/ht_field_date_quarter.rb"));
        } catch (Throwable t) {
            sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String script_filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), script_filename);
        } catch (Throwable t) {
            sneakyThrow(t); return null;
        }
    }

    /**
     * The unchecked cast to T lets checked throwables escape without a throws clause, so the null
     * return after it is never reached.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
