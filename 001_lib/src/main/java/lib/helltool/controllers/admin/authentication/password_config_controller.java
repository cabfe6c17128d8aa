/*
 * Holds a serialized JRuby IR scope as a string and turns it back into bytes with ISO-8859-1, so
 * each char maps to one byte; main runs the decoded scope in a fresh runtime, while loadIR decodes
 * it for a caller-supplied runtime and path. Any failure is rethrown unchecked.
 */
package lib.helltool.controllers.admin.authentication;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class password_config_controller {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/admin/authentication/password_config_controller.rb"));
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the decoded scope without running it, with filePath passed as the file name for the
     * scope.
     */
    public static IRScope loadIR(Ruby ruby, String filePath) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filePath);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
