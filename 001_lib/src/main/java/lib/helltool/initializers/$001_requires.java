/*
 * Decodes a serialized JRuby IR script held in a string back into an executable scope. main runs
 * it in a new runtime under a fixed file name, while loadIR decodes it for a runtime and file name
 * the caller supplies.
 */
package lib.helltool.initializers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $001_requires {
    /**
     * Holds the IR bytes as text, one char per byte, because both decoders read it as ISO-8859-1.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .append("")
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/initializers/001_requires.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Returns the scope without running it, so the caller chooses when to run it.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables leave main and loadIR without a throws
        // clause.
        throw (T) thrown;
    }
}
