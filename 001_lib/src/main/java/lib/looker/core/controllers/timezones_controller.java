package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class timezones_controller {
    /**
     * Each char becomes one byte under ISO-8859-1, which rebuilds the byte array that
     * decodeScopeFromBytes reads.
     */
    private static final String script_ir = new StringBuilder().append("").toString();
    public static void main(String[] args) {
        try {
            Ruby rt = Ruby.newInstance();
            // main decodes under a fixed file name and runs the result in a new runtime.
            rt.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/timezones_controller.rb"));
        } catch(Throwable t) { throw rethrow(t); }
    }
    /**
     * Decodes the same bytes but returns the scope unrun, using the caller's runtime and name.
     */
    public static IRScope loadIR(Ruby rt, String name) {
        try { return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), name); } catch(Throwable t) { throw rethrow(t); }
    }
    // Rethrows any throwable unchanged without having to declare checked exceptions.
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
