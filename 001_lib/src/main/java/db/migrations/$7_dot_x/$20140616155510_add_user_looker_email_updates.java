/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new Ruby runtime
 * or returns it for a caller's runtime; both paths share one decoding step.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140616155510_add_user_looker_email_updates {
    private static final String script_ir = (
	"");
    
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();

        // ISO-8859-1 maps each char 0–255 to one byte of equal value, so the string yields the
        // serialized bytes unchanged.
        try {byte[] bytes = script_ir.getBytes("ISO-8859-1");
        IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, "db/migrations/7.x/20140616155510_add_user_looker_email_updates.rb");

        ruby.runInterpreter(script);
        } catch(Throwable throwable) {throw rethrow(throwable);}    
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        IRScope script;
        try {byte[] bytes = script_ir.getBytes("ISO-8859-1");
        script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, filename);
        } catch(Throwable throwable) {throw rethrow(throwable);}
        return script;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
