/*
 * Decodes a serialized JRuby interpreter scope held in a string and either runs it on a fresh
 * runtime (main) or hands it to a caller's runtime (loadIR). Both paths share that string and
 * rethrow any failure unchanged.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160823201030_invalidate_model_cache {
    /**
     * The characters become bytes through ISO-8859-1, which maps each char to exactly one byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
.toString();

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160823201030_invalidate_model_cache.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <Throwable extends java.lang.Throwable> RuntimeException sneakyThrow(java.lang.Throwable t) throws Throwable {
        throw (Throwable) t;
    }
}
