/*
 * Decodes the serialized JRuby IR scope stored in script_ir; main interprets it in a fresh runtime
 * under its .rb path, while loadIR returns it for a runtime and name given by the caller.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20141105143416_rename_minus_db_minus_yaml_minus_listener_minus_yaml {
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20141105143416_rename-db-yaml-listener-yaml.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Decodes the bytes again on every call, with nothing cached between calls.
     */
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            // Checked exceptions such as UnsupportedEncodingException from getBytes pass through
            // as themselves, not wrapped.
            throw rethrow$(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
