/*
 * Holds a serialized JRuby IR script and decodes it into an IRScope: main runs it in a fresh Ruby
 * runtime under a fixed .rb path, while loadIR decodes it for a caller's runtime and filename.
 */
package db.migrations.$21_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20210224165239_create_marketplace_install_task_table {
    private static final String script_ir;
    static {
        StringBuilder ir = new StringBuilder();
        ir.append("");
        script_ir = ir.toString();
    }

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char 0–255 into one byte, giving back the encoded bytes
            // unchanged.
            IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/21.x/20210224165239_create_marketplace_install_task_table.rb");
            ruby.runInterpreter(staticScope);
        } catch (java.lang.Throwable t) {$SneakyThrow.sneakyThrow(t);}
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (java.lang.Throwable t) {$SneakyThrow.sneakyThrow(t);}
        // Never reached: sneakyThrow always throws, so a failed decode raises rather than
        // returning null.
        return null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static class $SneakyThrow {
        @SuppressWarnings("unchecked")
        public static <T extends Throwable> void sneakyThrow(Throwable t) throws T { throw (T) t; }
    }
}
