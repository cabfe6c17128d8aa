/*
 * Keeps a Ruby migration script as encoded JRuby IR. It runs the script standalone through main in
 * a freshly created runtime, or hands back the decoded scope through loadIR so a caller can run it
 * in its own runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140625141611_create_credentials_embed {

    /**
     * Chars stand for bytes one-to-one under ISO-8859-1, the charset both decode calls use.
     */
    private static final String script_ir = "";

    public static void main(final String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140625141611_create_credentials_embed.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(final Ruby ruby, final String name) {
        try {
            // The decoded scope is labelled with the caller's name rather than the fixed script
            // path that main uses.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
