/*
 * Decodes a JRuby IR scope from the bytes of script_ir, then either runs it in a new runtime or
 * returns it for the caller's runtime; failures are rethrown unwrapped.
 */
package lib.helltool.ht.dialects.subtotalers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class unioning {
    /**
     * Encoded as ISO-8859-1 so each char becomes exactly one byte.
     */
    private final static String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/subtotalers/unioning.rb"));
        } catch (Throwable t) {
            throw sneakyThrow0(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow0(t);
        }
    }
    
    /**
     * Casting to an inferred unchecked type lets checked throwables escape; the return type only
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow0(Throwable t) throws T {
      throw (T)t;
    }
}
