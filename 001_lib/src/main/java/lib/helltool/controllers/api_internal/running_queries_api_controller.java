/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a fresh Ruby
 * runtime or returns it to a caller's runtime, rethrowing any failure unchecked.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class running_queries_api_controller {
    /**
     * Read back as ISO-8859-1, so each char becomes one byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(java.lang.String[] args) {
        try {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/running_queries_api_controller.rb"));
        } catch (java.lang.Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, java.lang.String fileName) {
        try {
            org.jruby.ir.IRScope ret = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
            return ret;
        } catch (java.lang.Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Casting to the inferred T lets checked exceptions escape undeclared; callers write throw
     * only to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
