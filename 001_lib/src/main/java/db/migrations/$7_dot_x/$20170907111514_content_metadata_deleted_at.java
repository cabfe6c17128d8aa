/*
 * Holds a JRuby IR scope as string-encoded bytes; main decodes and runs it in a new Ruby runtime,
 * while loadIR decodes it for a given runtime under the caller's id.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170907111514_content_metadata_deleted_at {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170907111514_content_metadata_deleted_at.rb"));
        } catch (Throwable t) {
            $sneakyThrow1(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String id) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), id);
        } catch (Throwable t) {
            // The helper throws before returning, so this throw never runs; it only tells the
            // compiler the method cannot fall through without a value.
            throw $sneakyThrow1(t);
        }
    }

    // Rethrows any throwable unchanged without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException $sneakyThrow1(Throwable t) throws T {
        throw (T) t;
    }
}
