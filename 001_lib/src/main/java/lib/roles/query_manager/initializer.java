/*
 * Decodes a stored JRuby IR script into a scope. main decodes it into a new runtime under a fixed
 * script path and interprets it at once. loadIR decodes the same bytes into the caller's runtime
 * under the caller's file name, without running them.
 */
package lib.roles.query_manager;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class initializer {

    /**
     * Encoded with ISO-8859-1, which maps each char from 0 to 255 to exactly one byte, so the
     * stored bytes come back unaltered.
     */
    private static final String script_ir =
            new StringBuilder()
                    .append("")
                    .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(
                            ruby,
                            script_ir.getBytes("ISO-8859-1"),
                            "lib/roles/query_manager/initializer.rb"
                    )
            );
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    file
            );
        } catch (Throwable t) {
            // rethrow never returns; the throw here only gives the compiler a path that ends the
            // method.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
