/*
 * Decodes a serialized JRuby IR scope held in a string field, then either runs it in a new Ruby
 * runtime (main) or returns it for a caller-supplied runtime (loadIR).
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class groups_api_controller {
    /**
     * Read as ISO-8859-1, each char in the range 0 to 255 becomes exactly one byte.
     */
    private static final String script_ir = "";
    public static void main(String[] args) {
        try {
            Ruby instance = Ruby.newInstance();
            instance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/groups_api_controller.rb"));
        } catch (Throwable thrown) {
            // Writing "throw" lets the compiler see that this path ends.
            throw rethrow(thrown);
        }
    }
    public static IRScope loadIR(Ruby instance, String filename) {
        try {
            // Decodes anew on every call.
            return IRRuntimeHelpers.decodeScopeFromBytes(instance, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
