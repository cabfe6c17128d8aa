/*
 * Runs a second script the same way: main decodes the script_ir bytes into an IR scope and
 * interprets it in a new Ruby runtime, while loadIR returns the decoded scope without running it.
 */
package lib.rack;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class looker_embed_cookieless_session {
    public static void main(String[] args) {
        Ruby _runtime = Ruby.newInstance();
        
        IRScope topIrScope = null;
        try {
            topIrScope = IRRuntimeHelpers.decodeScopeFromBytes(_runtime, script_ir.getBytes("ISO-8859-1"), "lib/rack/looker_embed_cookieless_session.rb");
        } catch (Throwable t) {
            throw rethrow(t);
        }
        // Reached only if decoding succeeded, and the scope runs in the same runtime it was
        // decoded for.
        _runtime.runInterpreter(topIrScope);
    }

    public static IRScope loadIR(Ruby _runtime, String name) {
        IRScope TopIRScope = null;
        try {
            // getBytes with a charset name declares a checked exception, so the catch passes it
            // through rethrow instead of widening this method's signature.
            TopIRScope = IRRuntimeHelpers.decodeScopeFromBytes(_runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return TopIRScope;
    }

    // Rethrows any throwable unchanged, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final static String script_ir = new StringBuilder()
        .append("").toString();
}
