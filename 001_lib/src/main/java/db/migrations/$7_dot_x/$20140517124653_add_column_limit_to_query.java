/*
 * Decodes an embedded Ruby script scope from script_ir and either runs it or hands it to a caller.
 * main builds a fresh JRuby runtime and interprets the scope under a fixed .rb path, while loadIR
 * decodes with the caller's runtime and filename and returns the scope without running it.
 */
package db.migrations.$7_dot_x;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140517124653_add_column_limit_to_query {
    /**
     * The string is read as ISO-8859-1, so each char from 0 to 255 turns into exactly one byte for
     * the decoder.
     */
    private static final String script_ir =  "" +
            "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "db/migrations/7.x/20140517124653_add_column_limit_to_query.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), filename);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
