/*
 * Runs or loads a Ruby script held as a serialized IR string on a JRuby runtime: main builds a
 * fresh runtime, decodes the string into a scope and interprets it, while loadIR decodes it for a
 * caller's runtime.
 */
package lib.looker.core.controllers;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class git_branch_controller {

    private final static String script_ir;
    static {
        StringBuilder ir = new StringBuilder();
        script_ir = ir.toString();
    }

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char code 0–255 to one byte, so the string's bytes reach the
            // decoder unchanged.
            ruby.runInterpreter(decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "lib/looker/core/controllers/git_branch_controller.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
        	// Uses the caller's file name rather than main's fixed path, and leaves running the
        	// scope to the caller.
        	return decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), file);
        } catch (Throwable undeclared) {
        	throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
