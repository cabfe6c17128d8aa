/*
 * Carries a Ruby IR scope serialized into a string; main decodes it into a new JRuby runtime and
 * interprets it under a fixed .rb filename, and loadIR decodes the same bytes for a caller's
 * runtime and filename without running them.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class $20140813160001_dashboard_layout_component {
    /**
     * Read through ISO-8859-1, which maps each char from 0 to 255 to exactly one byte before
     * decoding.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                           org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                           ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140813160001_dashboard_layout_component.rb"));
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Decoding only; the caller decides whether and when to interpret the returned scope.
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
