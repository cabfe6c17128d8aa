/*
 * Decodes a JRuby IR scope from the serialized form held in script_ir, then either runs it in a
 * new runtime (main) or hands it back to a runtime the caller supplies (loadIR). Both paths turn
 * the string into bytes with ISO-8859-1 and send any failure through rethrowUnchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170424100121_delete_more_bad_queries {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170424100121_delete_more_bad_queries.rb"));
        } catch (Throwable t) {
            rethrowUnchecked(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            rethrowUnchecked(t);
        }

        // should not reach this...we rethrow above
        return null;
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is rethrown unchanged, and
     * checked ones such as UnsupportedEncodingException escape without a throws clause.
     */
    private static <T extends Throwable> void rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }
}
