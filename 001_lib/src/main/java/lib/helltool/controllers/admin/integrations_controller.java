/*
 * Decodes an embedded byte string into a JRuby IR scope. main runs that scope in a fresh runtime,
 * while loadIR returns it for a caller's runtime, and both rethrow any failure unchanged.
 */
package lib.helltool.controllers.admin;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class integrations_controller {
    private static final String script_ir =
        "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string's characters
            // become the scope bytes one for one.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/controllers/admin/integrations_controller.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns, and its return type only lets this line be written as a
            // throw.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased, so this cast checks nothing at runtime and the original throwable
        // propagates as is.
        throw (T) thrown;
    }
}
