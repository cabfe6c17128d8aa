/*
 * Holds a Ruby controller script as serialized JRuby IR text. main decodes it into a fresh Ruby
 * runtime and interprets it under its .rb path, and loadIR decodes it for a runtime and file name
 * the caller supplies.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class admin_api_api_controller {
    // ----------   SCRIPT IR ---------------
    private static final String scriptIr = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();

            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                                                                      scriptIr.getBytes("ISO-8859-1"),
                                                                      "lib/helltool/controllers/api_internal/admin_api_api_controller.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            // Each call decodes the stored bytes anew for the given runtime, with the same
            // ISO-8859-1 byte mapping as main.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), file);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw rethrow(e), since this
        // method never returns normally.
        throw (T) thrown;
    }
}
