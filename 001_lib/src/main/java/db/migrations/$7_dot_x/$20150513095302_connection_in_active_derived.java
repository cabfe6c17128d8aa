/*
 * Keeps a Ruby script as serialized JRuby IR text and decodes it into a runnable scope. main runs
 * it on a new Ruby runtime under a fixed script path, while loadIR only decodes it for the
 * caller's runtime and name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;

public class $20150513095302_connection_in_active_derived {
    private final static String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char code 0–255 into exactly one byte, so the IR bytes come
            // back unchanged.
            ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "db/migrations/7.x/20150513095302_connection_in_active_derived.rb"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby ruby, java.lang.String scriptName) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
