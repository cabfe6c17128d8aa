/*
 * Decodes the stored JRuby IR string into an IRScope, either running it in a new Ruby runtime from
 * main or returning it for a given runtime through loadIR.
 */
package lib.helltool.ht.ht_field_date;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date_dow {
    /**
     * Read with ISO-8859-1, where each char maps to one byte, so the string carries the encoded
     * bytes unchanged.
     */
    private static final String script_ir =
        ""
        + "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/ht/ht_field_date/ht_field_date_dow.rb"
                )
            );
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Unlike main, nothing runs here; the caller's runtime executes the scope, which is tagged
     * with filename instead of the fixed path.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                script_ir.getBytes("ISO-8859-1"),
                filename
            );
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
        throw (T) ex;
    }
}
