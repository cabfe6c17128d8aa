/*
 * Decodes the embedded string into a JRuby IR scope, either running it in a fresh runtime from
 * main or returning it to a caller's runtime through loadIR; both paths rethrow failures
 * unchecked.
 */
package lib.helltool.streamers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class md_table_streamer {
    private final static String script_ir = """
""";
    public static void main(String[] args) {
        try {
            Ruby rt = Ruby.newInstance();
            // ISO-8859-1 maps each char up to 255 to a single byte of equal value.
            rt.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), "lib/helltool/streamers/md_table_streamer.rb"));
        } catch(Throwable t) {
            throw rethrow$(t);
        }
    }
    public static IRScope loadIR(Ruby rt, String fileName) {
        try {
            // The scope is only decoded here, not run; the caller supplies the runtime and file
            // name.
            return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch(Throwable t) {
            throw rethrow$(t);
        }
    }
    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
