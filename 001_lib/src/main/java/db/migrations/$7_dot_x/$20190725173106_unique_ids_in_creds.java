/*
 * Holds a Ruby script's serialized JRuby IR as a string. main decodes it into a new runtime and
 * runs it there, while loadIR decodes it into a runtime the caller supplies and returns the scope
 * without running it; failures leave both through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190725173106_unique_ids_in_creds {
    /**
     * The IR is stored one byte per char, so ISO-8859-1 is used to turn it back into the same
     * bytes.
     */
    private static final String script_ir = new StringBuilder()
        
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190725173106_unique_ids_in_creds.rb"));
        } catch (Throwable t) {
            // rethrow$ always throws, so this throw is never reached.
            throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
            return scope;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchanged, bypassing checked-exception declarations.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
