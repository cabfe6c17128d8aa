/*
 * Decodes a serialized JRuby IR scope kept in a string constant. main decodes it into a fresh Ruby
 * runtime and interprets it, while loadIR only decodes it for a caller's runtime and filename.
 * Both pass any failure unchanged through rethrow.
 */
package zaltara.lib.cache;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class redis_cache {

    /**
     * Each char holds one byte. ISO-8859-1 maps chars 0–255 one-to-one back to bytes, so decoding
     * sees the exact original values.
     */
    private static final String script_ir =
            new StringBuilder()
            .append("")

            .toString();


    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();

            runtime.runInterpreter(
                    IRRuntimeHelpers.
                    decodeScopeFromBytes(
                        runtime,
                        script_ir.getBytes(StandardCharsets.ISO_8859_1),
                        "jvm-modules/lib/cache/redis_cache.rb"));
        } catch (Throwable thrown) {
            // Writing throw here lets the compiler see the method end, although rethrow itself
            // always throws.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the scope without running it, so the caller decides when to execute it.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return
                IRRuntimeHelpers.
                decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes(StandardCharsets.ISO_8859_1),
                    filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast is never checked and the original throwable leaves as-is.
        throw (T) thrown;
    }

}
