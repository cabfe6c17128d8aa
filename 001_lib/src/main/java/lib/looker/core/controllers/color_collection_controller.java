/*
 * Creates a JRuby runtime, decodes an interpreter scope from the bytes of an embedded string, and
 * runs that scope; failures while decoding surface unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class color_collection_controller {
    private static final String script_ir =
            "";
    
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope;

        scope = loadIR(ruby, "lib/looker/core/controllers/color_collection_controller.rb");

        ruby.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            // ISO-8859-1 turns each char below 256 into exactly one byte of the same value.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable th) {
            // rethrow$ never returns, so this throw only lets the method end.
            throw rethrow$(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
