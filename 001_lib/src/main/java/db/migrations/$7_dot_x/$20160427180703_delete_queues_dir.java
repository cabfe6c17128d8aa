/*
 * Stores a serialized Ruby script as a string; main decodes it in a new runtime and interprets it,
 * and loadIR returns the decoded scope for a runtime the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160427180703_delete_queues_dir {
    private static final String script_ir = ""
            + ""
            + "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160427180703_delete_queues_dir.rb");
        ruby.runInterpreter(script);
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Throws t unchecked, so the checked exception getBytes may raise needs no throws clause on
     * callers.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {throw (T) t;}
}
