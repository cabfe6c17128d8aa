/*
 * Holds a JRuby script as serialized IR and offers two ways to use it. main decodes the bytes in a
 * new runtime and interprets them at once. loadIR returns the decoded scope so that the caller's
 * runtime decides when to run it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150618110439_remove_embed_users_personal_spaces {
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The fixed path names the decoded scope, so that errors and backtraces from the
            // script refer to the .rb migration file.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20150618110439_remove_embed_users_personal_spaces.rb"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // Unlike main, nothing runs here, and the caller's fileName labels the scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            // Checked decoding errors also reach the caller as they are, neither wrapped nor
            // declared.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
