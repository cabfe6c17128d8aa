/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new Ruby runtime
 * or returns it to the caller. Both paths turn the string into ISO-8859-1 bytes before decoding
 * and rethrow any failure unchanged.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140825150428_spaces {
    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte, so the text turns back into bytes
     * unchanged.
     */
    private final static String script_ir = new StringBuilder("")
        .toString();
        
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(Charset.forName("ISO-8859-1")), "db/migrations/7.x/20140825150428_spaces.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns; the throw statement only satisfies the compiler's flow check.
            throw rethrow(thrown);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            // Unlike main, decodes against the caller's runtime and file name and returns the
            // scope without running it.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), file);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
