/*
 * Turns a serialized JRuby IR script, stored as a string, back into a scope and either runs it in
 * a new Ruby runtime or returns it for a caller's runtime. Both entry points decode the same
 * string the same way and pass any failure through rethrow$ unwrapped.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class snippet_mapper {
    /**
     * Each char stands for one byte, so it must be read back with ISO-8859-1, which maps chars 0
     * to 255 straight to the same byte values.
     */
    private static final String script_ir = new StringBuilder()
       .append("")
       .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/snippet_mapper.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Only decodes against the given runtime and does not execute, so the caller decides when the
     * scope runs and under which filename it is reported.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at run time, so a checked throwable escapes with no throws clause;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
