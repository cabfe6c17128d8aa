/*
 * Holds a serialized JRuby IR scope as a string: main decodes it into a fresh runtime and
 * interprets it, while loadIR decodes it for a caller's runtime and source name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140924074425_node_cluster_version {
    private static final String irScript = new StringBuilder().append("").toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, irScript.getBytes("ISO-8859-1"), "db/migrations/7.x/20140924074425_node_cluster_version.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String source) {
        try {
            // Unlike main, the source name comes from the caller, and nothing is run here.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, irScript.getBytes("ISO-8859-1"), source);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Throws the given Throwable unwrapped; the RuntimeException return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
