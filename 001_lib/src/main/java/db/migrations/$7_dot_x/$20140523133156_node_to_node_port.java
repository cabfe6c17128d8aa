/*
 * Keeps a serialized JRuby IR script in a string and decodes it into an IRScope on demand. loadIR
 * decodes it for a scope name the caller supplies, while main starts a fresh runtime and
 * interprets the scope under its fixed script path. Both paths pass any failure through rethrow
 * unchanged.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140523133156_node_to_node_port {
    /**
     * Read back with ISO-8859-1, which turns each char from 0 to 255 into exactly one byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static IRScope loadIR(Ruby runtime, String scope) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                script_ir.getBytes("ISO-8859-1"), scope);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Throws any throwable as unchecked by erasing its type through the generic cast.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // The decoded scope goes straight to the interpreter, so no other set-up runs between
            // them.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                script_ir.getBytes("ISO-8859-1"),
                "db/migrations/7.x/20140523133156_node_to_node_port.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

}
