/*
 * Loads precompiled Ruby IR from the script_ir constant into a fresh JRuby runtime and interprets
 * it; loadIR is public, so a caller with its own runtime can decode the scope too.
 */
package lib.helltool.controllers.admin;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class email_policy_controller {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // The path names the decoded scope; the IR itself comes from script_ir, not from
            // reading that file.
            ruby.runInterpreter(loadIR(ruby, "lib/helltool/controllers/admin/email_policy_controller.rb"));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable unchecked; the cast is erased at runtime.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
