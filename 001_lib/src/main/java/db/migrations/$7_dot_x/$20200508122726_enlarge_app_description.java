/*
 * Turns a serialized JRuby IR scope kept in a string constant back into an executable scope. main
 * builds its own Ruby runtime, decodes and interprets the scope; loadIR decodes into a runtime the
 * caller supplies, under the caller's file name, and returns the scope without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200508122726_enlarge_app_description {

    /**
     * Encoded with ISO-8859-1 before decoding, so each char below 256 becomes exactly one byte.
     */
    private static final String script_ir =
        ""
        
        ;

    public static void main(String[] args) {
        try{
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "db/migrations/7.x/20200508122726_enlarge_app_description.rb"
                )
            );
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby ruby, String file_name) {
        try{
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                file_name
            );
        } catch (Throwable t) {
            // Checked exceptions, such as the one getBytes declares, are thrown as they are, not
            // wrapped.
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
