/*
 * Decodes a serialized JRuby IR scope held in a string constant, then either runs it in a new
 * runtime (main) or returns it for a caller's runtime (loadIR); both paths pass failures to
 * rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20130415100706_looks {

    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    
    public static void main(String[] args) {
        try {
            Ruby ruby = org.jruby.Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the stored bytes come back
            // unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20130415100706_looks.rb"));
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    
    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String script) {
        try {
            // Unlike main, this returns the decoded scope without running it.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), script);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable unchanged without having to declare checked exceptions
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
    }
