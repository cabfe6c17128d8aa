/*
 * Holds another script's IR as a string with two entry points: main decodes and runs it in a fresh
 * JRuby runtime, and loadIR decodes it for the given runtime and returns the scope.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200212110523_add_minus_digest_minus_emails {
    // serialized IR of db/migrations/7.x/20200212110523_add-digest-emails.rb
    private static final String script_ir =
         "";
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200212110523_add-digest-emails.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
    /**
     * The caller's fileName, not the fixed path main uses, is the name handed to the decoder.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Casting to the generic T lets the original Throwable propagate without a throws clause
        // or wrapper.
        throw (T) thrown;
    }

}
