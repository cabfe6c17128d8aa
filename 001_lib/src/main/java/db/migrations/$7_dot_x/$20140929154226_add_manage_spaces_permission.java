/*
 * Decodes a serialized JRuby IR scope stored in a string constant, either running it in a new
 * runtime from main or returning it for a caller's runtime through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140929154226_add_manage_spaces_permission {
    private static final String script_ir = 
        "";

    public static void main(String[] args)
    {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 turns each char of the string into one byte before the bytes are decoded
            // into a scope.
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140929154226_add_manage_spaces_permission.rb");
            runtime.runInterpreter(script);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String scriptName)
    {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable propagates unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
