/*
 * Turns the serialized JRuby IR held in script_ir into an IRScope, which main interprets in a
 * fresh runtime and loadIR hands back for a given runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140319094050_distributed_ht_cache {
    private static final String script_ir = new StringBuilder()
        .append("")
.toString();

    public static void main(String[] args) {
        try {
            Ruby r = Ruby.newInstance();

            // The scope name here is the fixed .rb path, whereas loadIR takes it from its caller.
            r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                    r, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140319094050_distributed_ht_cache.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static IRScope loadIR(Ruby r, String scopeName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is unchecked, so the original Throwable propagates unwrapped whatever its
     * type.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
