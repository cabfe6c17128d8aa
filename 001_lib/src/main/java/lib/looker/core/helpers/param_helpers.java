/*
 * Decodes a serialized JRuby IR scope held in a string field, then either runs it in a new Ruby
 * runtime (main) or returns it for the caller's runtime (loadIR); any failure is rethrown
 * unwrapped through rethrow.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class param_helpers {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes recovers the stored bytes one for one.
     */
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/param_helpers.rb"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Only decodes; the caller owns the runtime and picks the filename given to the decoder.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
