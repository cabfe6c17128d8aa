/*
 * Decodes a stored JRuby IR script into a runnable scope: main interprets it in a new Ruby
 * runtime, while loadIR returns the decoded scope for a caller's runtime and file name.
 */
package lib.helltool.controllers.admin.authentication;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_controller {
    private static final String script_ir = new StringBuilder()
            .append("").toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string turns back into bytes
            // without change.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/controllers/admin/authentication/oidc_controller.rb"));
        } catch (Throwable undeclared$) {
            // Passes checked exceptions through unwrapped, although main declares none.
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
