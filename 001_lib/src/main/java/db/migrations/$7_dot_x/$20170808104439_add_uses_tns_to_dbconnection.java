/*
 * Turns a stored, serialized JRuby IR script back into a scope. main interprets it in a fresh
 * runtime under a fixed script path, while loadIR hands it to a caller's runtime under the
 * caller's name; any failure is rethrown unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170808104439_add_uses_tns_to_dbconnection {
    /**
     * Read with ISO-8859-1, where each char is one byte, so the IR bytes come back exactly.
     */
    private static final String script_ir =
"";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170808104439_add_uses_tns_to_dbconnection.rb"));
        } catch (Throwable e) {
            sneakyThrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable e) {
            sneakyThrow(e);
        }
        // Unreachable because sneakyThrow always throws, but Java needs a return after the catch.
        return null;
    }

    // Rethrows any throwable unchanged without declaring it, via an unchecked generic cast.
    private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
