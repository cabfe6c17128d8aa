/*
 * Decodes a stored JRuby IR script and either runs it in a new Ruby runtime or returns the decoded
 * scope for a caller's runtime, with failures rethrown unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class repository_credential_controller {
    /**
     * Each char holds one byte, and ISO-8859-1 encoding turns chars 0 to 255 back into the same
     * bytes.
     */
    private static final String script_ir =
        ""+
        "";
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/repository_credential_controller.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Decodes without running, and scopeId takes the place of main's script path.
     */
    public static IRScope loadIR(Ruby runtime, String scopeId) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    // Rethrows any throwable unchanged, bypassing checked-exception declarations.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked throwables escape, so the return type is never actually
        // produced.
        throw (T) thrown;
    }
}
