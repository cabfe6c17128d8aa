/*
 * Runs a Ruby script held as serialized JRuby IR. main starts a fresh runtime and interprets the
 * decoded scope, while loadIR decodes the same bytes for a caller's runtime and filename.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170505142438_session_dev_mode {
    private static final String script_ir = ""
        + ""
        ;
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to one byte of equal value, so the string yields
            // its stored bytes exactly.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170505142438_session_dev_mode.rb"));
        } catch (Throwable t) {
            // rethrow never returns, so this throw only meets Java's reachability rules, and
            // checked exceptions escape unwrapped.
            throw rethrow(t);
        }
    }
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    // Rethrows any throwable unchanged without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
