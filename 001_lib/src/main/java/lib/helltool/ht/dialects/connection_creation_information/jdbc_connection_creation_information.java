/*
 * Decodes an encoded script string into a JRuby IRScope with
 * IRRuntimeHelpers.decodeScopeFromBytes, either running it in a new Ruby runtime from main or
 * returning the scope to a caller through loadIR. Both paths encode the string as ISO-8859-1,
 * which maps each char up to 255 to one byte, and rethrow any failure unwrapped.
 */
package lib.helltool.ht.dialects.connection_creation_information;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class jdbc_connection_creation_information {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/connection_creation_information/jdbc_connection_creation_information.rb"));
        } catch (Throwable undeclared$) {
            // rethrow$ never returns; the throw only lets the compiler see this branch ending.
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // Uses the caller's runtime and file name rather than creating a runtime.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so checked throwables escape undeclared.
        throw (T) thrown;
    }
}
