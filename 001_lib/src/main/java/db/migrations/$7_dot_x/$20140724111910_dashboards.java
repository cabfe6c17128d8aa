/*
 * Decodes serialized JRuby IR stored in a string, then either runs it in a new Ruby runtime or
 * returns the decoded scope for a caller's runtime. Both paths encode the string as ISO-8859-1, so
 * each character becomes exactly one byte.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Serialized IR for the migration script db/migrations/7.x/20140724111910_dashboards.rb
 */
public class $20140724111910_dashboards {
    private final static String script_ir = ""
    ;

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140724111910_dashboards.rb"));
        } catch (Throwable undeclared$) {
            // rethrow$ never returns; the throw only satisfies the compiler's flow analysis.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Decodes without executing, under the caller's scriptName.
     */
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
