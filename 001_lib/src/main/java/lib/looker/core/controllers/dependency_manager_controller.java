/*
 * Turns a Ruby script held as serialized JRuby IR into something that runs: main decodes it under
 * a fixed script path and interprets it in a new runtime, while loadIR only decodes it for a
 * runtime and name the caller gives.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dependency_manager_controller {
    // Serialized JRuby IR of the compiled Ruby script, stored as ISO-8859-1 text
    private static final String script_ir =
        "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string gives back the raw IR
        // bytes unchanged.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
            "lib/looker/core/controllers/dependency_manager_controller.rb"
        ));
    }

    /**
     * Decodes without running; the caller chooses when to interpret the returned scope.
     */
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        return IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
            scriptName
        );
    }
}
