/*
 * Decodes a serialized JRuby IR scope kept in a string constant, then either runs it in a new
 * runtime or hands it to a caller's runtime.
 */
package lib.helltool.looker_minus_lang.manifest;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_manifest {
    /**
     * ISO-8859-1 turns each char from 0 to 255 into one byte, so the string holds raw bytes.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/looker-lang/manifest/project_manifest.rb"));
        } catch (Throwable t) { throw rethrow$(t); }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Decodes under the caller's filename without running it.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) { throw rethrow$(t); }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves unwrapped.
        throw (T) thrown;
    }
}
