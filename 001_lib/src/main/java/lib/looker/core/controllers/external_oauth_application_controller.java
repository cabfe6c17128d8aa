/*
 * Decodes a JRuby IR scope stored as a string constant, then either runs it in a new runtime from
 * main or returns it to a caller's runtime through loadIR.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;
import org.jruby.runtime.Helpers;

public class external_oauth_application_controller {
    private static final String script_ir =
            "" +
            "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string yields the stored
            // bytes unchanged.
            IRScope scriptIRScope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/external_oauth_application_controller.rb");
            runtime.runInterpreter(scriptIRScope);
        } catch (Throwable t){
            // Rethrows any Throwable, checked ones included, without wrapping it.
            Helpers.throwException(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t){
            Helpers.throwException(t);
            // Never reached, because throwException always throws; Java still requires a return
            // here.
            return null;
        }
    }
}
