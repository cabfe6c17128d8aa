/*
 * Decodes a Ruby script stored as IR text, either interpreting it in its own new runtime through
 * main or returning the scope for another runtime through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20131004150142_dev_mode_user {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(final String[] args) {
        final Ruby ruby_runtime = Ruby.newInstance();
        try {
            ruby_runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby_runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20131004150142_dev_mode_user.rb"));
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static IRScope loadIR(final Ruby ruby_runtime, final String scope_name) {
        try {
            // scope_name is passed straight to the decoder, so the caller picks the name, whereas
            // main fixes it to the script's path.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby_runtime, script_ir.getBytes("ISO-8859-1"), scope_name);
        } catch (final Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // T erases to Throwable, so the cast is never checked and t leaves with its own runtime
        // type.
        throw (T)t;
    }
}
