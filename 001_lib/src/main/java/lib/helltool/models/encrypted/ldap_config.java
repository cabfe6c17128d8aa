/*
 * Decodes a serialized JRuby IR script into an executable scope; main builds a fresh runtime and
 * interprets it, while loadIR only decodes against the caller's runtime.
 */
package lib.helltool.models.encrypted;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ldap_config {
    // Serialized IR of the compiled Ruby script
    private static final String script_ir = new StringBuilder("")
  .append("")
  .toString();
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, recovering the stored bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/encrypted/ldap_config.rb");
            runtime.runInterpreter(scope);
        } catch (Throwable t) {
            // rethrow never returns; the original exception propagates unwrapped.
            throw rethrow(t);
        }
    }
    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so checked exceptions pass undeclared.
        throw (T) thrown;
    }
}
