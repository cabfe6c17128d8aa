/*
 * Decodes a Ruby scope stored as a string and interprets it, either in a new JRuby runtime from
 * the command line or on demand for a caller's runtime; any failure is rethrown unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170815132611_move_content_view_to_content_metadata {
    private static final String script_ir = new StringBuilder().append("").toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string yields the stored bytes
            // unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170815132611_move_content_view_to_content_metadata.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String scopeId) {
        try {
            // Unlike main, the caller supplies the runtime and scope identifier, and gets the
            // decoded scope back without running it.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeId);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked; the return type only lets callers write "throw sneakyThrow(t)".
    private static <T extends  Throwable > RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T)ex;
    }

}
