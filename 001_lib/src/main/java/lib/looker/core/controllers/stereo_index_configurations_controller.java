/*
 * Turns a serialized JRuby IR scope, held as a Latin-1 string, back into an IRScope, then either
 * runs it in a new Ruby runtime (main) or returns it to the caller (loadIR), rethrowing any decode
 * failure unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class stereo_index_configurations_controller {
    private static final String __script__encoded = "";
    private static final String file = "lib/looker/core/controllers/stereo_index_configurations_controller.rb";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope s;
        try {
            // ISO-8859-1 maps each char to exactly one byte, so the string yields its original
            // bytes.
            s = IRRuntimeHelpers.decodeScopeFromBytes(ruby, __script__encoded.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
            // The outer throw ends this path, so s is definitely assigned afterwards.
            throw sneakyThrow(t);
        }
        ruby.runInterpreter(s);
    }

    /**
     * Decodes under the caller's file name instead of the field, and does not run the scope.
     */
    public static IRScope loadIR(Ruby ruby, String file) {
        IRScope s;
        try {
            s = IRRuntimeHelpers.decodeScopeFromBytes(ruby, __script__encoded.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return s;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T { throw (T)ex; }
}
