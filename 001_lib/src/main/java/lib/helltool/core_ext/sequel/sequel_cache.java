/*
 * Decodes a serialized JRuby IR script kept in a string into an IRScope. main interprets it in a
 * new Ruby runtime under a fixed .rb name, while loadIR decodes it into the caller's runtime under
 * the caller's file name without running it.
 */
package lib.helltool.core_ext.sequel;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class sequel_cache {
    /**
     * ISO-8859-1 turns each char into one byte, so this string holds the IR bytes one per char.
     */
    private static final String scriptIr = new StringBuilder()

    .append("")

    .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = org.jruby.Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/core_ext/sequel/sequel_cache.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked throwables also escape unchanged.
        throw (T) thrown;
    }

}
