/*
 * Turns a Latin-1 string holding serialized JRuby IR back into a scope, then either runs it in a
 * new runtime from main or returns it through loadIR for a caller's runtime.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_app_controller {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes gives back the exact bytes that
     * decodeScopeFromBytes reads.
     */
    private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        IRScope scope;
        try {
            scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
                "lib/looker/core/controllers/data_app_controller.rb");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        runtime.runInterpreter(scope);
    }

    /**
     * The caller passes the filename that the decoded scope is given.
     */
    public static IRScope loadIR(Ruby runtime, final String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
