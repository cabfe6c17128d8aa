/*
 * Decodes an embedded string of bytes into a JRuby interpreter scope. main runs that scope in a
 * fresh runtime, and loadIR returns it for a runtime and filename that the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190730165537_project_state_test_result {


    private static final String script_ir =
"" +
            "";

    public static void main(String args[]) {

        try {
            Ruby ruby = Ruby.newInstance();
            // invoke main-level evaluation
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190730165537_project_state_test_result.rb"));
        } catch (Throwable t) {
            sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {

        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            sneakyThrow(t);
            // This line is never reached, because sneakyThrow always throws.
            return null;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets checked exceptions pass through unwrapped without being
        // declared.
        throw (T)t;
    }
}
