/*
 * Starts a JRuby runtime, decodes a serialized IR scope held in a string constant and runs it in
 * the interpreter. Any decoding failure leaves loadIR unchecked through rethrow$.
 */
package lib.helltool.ht.ht_field_date;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date_xmillisecond {
    private static final String script_ir = "" + "";

    public static void main(String args[]) {
        Ruby runtime = Ruby.newInstance();
        IRScope scope = loadIR(runtime,"lib/helltool/ht/ht_field_date/ht_field_date_xmillisecond.rb");
        runtime.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby runtime, String scriptName) {
        IRScope scope;
        try {
            // ISO-8859-1 maps each char 0 to 255 to the same byte value, so the bytes match the
            // string's chars.
            scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch(Throwable t) {
            // rethrow$ never returns normally; the `throw` satisfies the compiler's
            // definite-assignment check on `scope`.
            throw rethrow$(t);
        }
        return scope;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
