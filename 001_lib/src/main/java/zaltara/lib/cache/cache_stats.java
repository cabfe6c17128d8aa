/*
 * Runs a Ruby script stored as serialized JRuby IR. main creates a fresh runtime, decodes the IR
 * bytes into a scope and interprets it. loadIR only decodes the same bytes for a caller's runtime
 * and filename. Any failure is rethrown unchecked.
 */
package zaltara.lib.cache;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class cache_stats {
    /**
     * ISO-8859-1 turns each char (0–255) into exactly one byte, so the string carries the IR bytes
     * unchanged.
     */
    private static final String script_ir = (
        "" +
""
    );
    
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            IRScope script_root = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/cache/cache_stats.rb");
            runtime.runInterpreter(script_root);
        } catch (Throwable e) {
            // sneakyThrow never returns; writing throw only tells Java that this path ends.
            throw sneakyThrow(e);
            
        }
    }

    /**
     * Returns the scope without running it, so the caller decides when to interpret it.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
            
        } catch (Throwable e) {
            throw sneakyThrow(e);
            
        }
    }
    
    // Rethrows any throwable unchanged without having to declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
