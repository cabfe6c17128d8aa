/*
 * Decodes a stored JRuby IR scope and either runs it in a new runtime from main, or returns it
 * from loadIR for a runtime the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200811161231_verify_minus_looker_minus_emails {
    private static final String script_ir =
        ""
        ;

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char into exactly one byte, so the string gives back its bytes
            // as stored; the scope is labelled with the script path.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200811161231_verify-looker-emails.rb"));
        } catch (Throwable e) {
            throw rethrow$(e);
        }

}

public static IRScope loadIR(Ruby ruby, String name){
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable e) {
        throw rethrow$(e);
    }

}

// Rethrows any throwable, checked or not, without declaring it.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
}
}
