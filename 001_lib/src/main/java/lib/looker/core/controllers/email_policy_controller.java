/*
 * Decodes serialized JRuby IR kept in a string, then either interprets it in a fresh runtime
 * (main) or returns the scope for a caller's runtime (loadIR); both rethrow any failure unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class email_policy_controller {
    /**
     * Read back as ISO-8859-1, which maps each char below 256 to exactly one byte.
     */
    private final static String script_ir = new StringBuilder()
            .append("").toString();
    public static void main(String[] args) {
        try {        Ruby runtime = Ruby.newInstance();
        // The .rb path is given to the decoded scope as its file name.
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/email_policy_controller.rb"));}
        catch (java.lang.Throwable t) {throw rethrow(t);}
    }

    /**
     * Unlike main, this leaves running the scope to the caller.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);}
        catch (java.lang.Throwable t) {throw rethrow(t);}
    }

    // Throws any throwable without requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {throw (T) t;}
}
