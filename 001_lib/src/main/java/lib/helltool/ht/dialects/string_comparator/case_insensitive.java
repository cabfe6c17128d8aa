/*
 * Decodes a serialized JRuby IR scope kept in a string constant, and either runs it in a new Ruby
 * runtime or hands it to a caller's runtime. Each failure is rethrown unchecked.
 */
package lib.helltool.ht.dialects.string_comparator;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class case_insensitive {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so the string carries the IR bytes unchanged.
     */
    private static final String script_ir = ""
        + ""
        + "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The file name here is fixed, while loadIR uses the caller's name.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/string_comparator/case_insensitive.rb"));

        } catch (Throwable ex) {
            // sneakyThrow never returns; the throw only ends this path for the compiler.
            throw sneakyThrow(ex);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);

        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
