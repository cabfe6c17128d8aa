/*
 * Decodes a Ruby script held as serialized JRuby IR bytes in a string constant, then either runs
 * it in a fresh runtime or hands the decoded scope to a caller. Failures leave as unchecked
 * throwables.
 */
package lib.helltool.ht_adapter;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query {

    private static final String script_ir = "" +
        "" +
        "";

    public static void main(final String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string turns
            // back into the stored bytes unchanged.
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht_adapter/query.rb");
            ruby.runInterpreter(script);
        } catch (Throwable undeclared$) {
            // rethrow$ always throws itself; this throw only satisfies the compiler.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Decodes into the caller's runtime under the given file name without running it.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
