/*
 * Decodes a stored JRuby IR scope for a Ruby migration script and either runs it in a fresh
 * runtime from main, or hands the decoded scope to a caller that supplies its own runtime and file
 * name through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190814092351_proxy_nonce {
    private static final String script_ir = ""
    + "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190814092351_proxy_nonce.rb"));
        } catch(Throwable t) {
            $sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        // The null return only satisfies the compiler, since $sneakyThrow always throws.
        try { return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file); } catch(Throwable t) { $sneakyThrow(t); return null; }
    }

    // Rethrows any throwable without declaring it, so checked exceptions pass through unchanged
    private static <T extends java.lang.Throwable> RuntimeException $sneakyThrow(java.lang.Throwable t) throws T {
        throw (T)t;
    }
}
