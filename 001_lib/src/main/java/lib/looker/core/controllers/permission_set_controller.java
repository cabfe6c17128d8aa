/*
 * Decodes a serialized JRuby IR scope stored in a string, then either interprets it in a new
 * runtime or returns it for a caller's runtime; failures propagate unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class permission_set_controller {
private static final String script_ir = new StringBuilder()
.append("")
.toString();

/**
 *
 * @param args the command line arguments
 */
public static void main(String[] args) {
    try {
        Ruby runtime = Ruby.newInstance();
        
        // ISO-8859-1 maps each char to exactly one byte, so the decoded bytes match the stored
        // ones.
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/permission_set_controller.rb"));
    } catch (Throwable t) {
        throw rethrow$(t);
    }
}

public static IRScope loadIR(Ruby runtime, String filename) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
        throw rethrow$(t);
    }
}

// Rethrows any throwable unchecked, without wrapping it.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // Erasure makes this cast unchecked, so the throwable escapes unchanged.
    throw (T) thrown;
}
}
