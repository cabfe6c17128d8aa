/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new runtime or
 * hands it back to a caller. Both paths turn the string into bytes with ISO-8859-1 and pass any
 * failure through rethrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150218112625_index_things {
    /**
     * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string carries raw
     * bytes.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
    .toString();

    /**
     * Runs the decoded scope in a fresh runtime under a fixed file name.
     */
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();

            ruby
                .runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(
                        ruby,
                        script_ir.getBytes("ISO-8859-1"),
                        "db/migrations/7.x/20150218112625_index_things.rb"
                    )
                );
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Uses the caller's runtime and file name, and returns the scope without running it.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                fileName
            );
        } catch (Throwable t) { throw rethrow(t); }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged.
        throw (T) thrown;
    }
}
