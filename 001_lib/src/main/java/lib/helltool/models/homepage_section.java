/*
 * Rebuilds a JRuby IR scope from the bytes held in script_ir. main runs that scope in a fresh
 * runtime under a fixed file name. loadIR decodes the same scope for a caller's runtime and file
 * name and hands it back unrun.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class homepage_section {
    private static final String script_ir = new StringBuilder()
        .append("").toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string's chars come back
            // as the same byte values.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/homepage_section.rb"));
        } catch (Throwable t) {
            // __jtry__ always throws, so this outer throw only satisfies the compiler, and checked
            // failures leave main unwrapped.
            throw homepage_section.<RuntimeException> __jtry__(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw homepage_section.<RuntimeException> __jtry__(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException __jtry__(Throwable t) throws T
    {
        throw (T)t;
    }
}
