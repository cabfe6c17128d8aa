/*
 * Decodes the class's stored JRuby IR into an IRScope; main runs it in a fresh runtime, while
 * loadIR returns it for a caller's runtime. Both convert the string with ISO-8859-1, which maps
 * each char 0-255 to one byte, and rethrow any failure unchecked.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/*
 * Holds and runs the serialized IR of lib/helltool/ht/ht_field_string.rb.
 */
public class ht_field_string {
    private final static String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_string.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Returns the scope without running it, tagged with the caller's source name.
     */
    public static IRScope loadIR(Ruby ruby, String source) {
        try {
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), source);
            return scope;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast makes the compiler treat T as unchecked, so the original throwable propagates
        // unwrapped.
        throw (T) thrown;
    }
}
