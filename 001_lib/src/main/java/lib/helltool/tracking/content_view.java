/*
 * Keeps a serialized JRuby IR scope in a string and executes or returns it: main interprets it in
 * a new Ruby runtime, while loadIR decodes it into the caller's runtime under the given file name.
 */
package lib.helltool.tracking;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

@SuppressWarnings("all")
public class content_view {
    private static final String script_ir =
  "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the bytes come back
            // as stored.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, (script_ir).getBytes("ISO-8859-1"), "lib/helltool/tracking/content_view.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String fname) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, (script_ir).getBytes("ISO-8859-1"), fname);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through undeclared
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never throws ClassCastException.
        throw (T) thrown;
    }
}
