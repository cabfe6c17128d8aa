/*
 * Rebuilds a JRuby IR scope for a migration from the string below. main decodes and interprets it
 * in a fresh runtime, while loadIR only decodes it into a runtime and file name that the caller
 * provides.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151210110854_add_cache_time_to_db_connection {
    /**
     * Each char becomes exactly one byte through ISO-8859-1, so only chars from 0 to 255 keep
     * their value.
     */
    private static final String script_ir = new StringBuilder()
                                            .append("")
                                            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Any decoding or interpreter failure, checked or not, leaves main unwrapped through
            // sneakyThrow.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), "db/migrations/7.x/20151210110854_add_cache_time_to_db_connection.rb"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), filename);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
