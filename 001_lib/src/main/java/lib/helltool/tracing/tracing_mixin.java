/*
 * Decodes a serialized JRuby IR scope kept in a string and either runs it in a fresh runtime or
 * hands it back for a caller's runtime.
 */
package lib.helltool.tracing;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class tracing_mixin {
    /**
     * The bytes are stored as a string, and ISO-8859-1 maps each char to exactly one byte when
     * decoded below.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            final IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/tracing/tracing_mixin.rb");
            // main owns this runtime, while loadIR only decodes into the runtime and file name its
            // caller supplies.
            ruby.runInterpreter(scope);
        } catch (Throwable undeclared) {
            // rethrow never returns, so this throw only marks the path as ending.
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring or wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
