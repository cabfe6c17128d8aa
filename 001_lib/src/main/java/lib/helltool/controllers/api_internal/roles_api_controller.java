/*
 * Starts a new Ruby runtime, rebuilds an interpreter scope from the stored byte string under a
 * given scope name, and runs it, with any decoding failure passed on unchecked.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class roles_api_controller {
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope = loadIR(ruby, "lib/helltool/controllers/api_internal/roles_api_controller.rb");

        ruby.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby ruby, String scopeName) {
        try {
            // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the
            // bytes handed to the decoder.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
