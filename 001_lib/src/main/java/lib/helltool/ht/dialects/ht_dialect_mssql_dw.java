/*
 * Decodes a stored Ruby intermediate-representation scope into a JRuby IRScope. main runs it in a
 * new runtime, and loadIR returns it for a caller-supplied runtime and script name. Both convert
 * the string to bytes with ISO-8859-1 so each char becomes exactly one byte, and both route
 * failures through rethrow.
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_mssql_dw {

    private static final String script_ir =
        new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                    "lib/helltool/ht/dialects/ht_dialect_mssql_dw.rb"
                )
            );
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Only decodes, without running, so the caller decides when to execute the scope in its own
     * runtime.
     */
    public static IRScope loadIR(final Ruby ruby, final String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                scriptName
            );
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at runtime, so the original throwable escapes unwrapped;
        // the RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
