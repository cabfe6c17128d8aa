/*
 * Decodes a serialized Ruby IR scope, stored as a string, with JRuby: main runs it in a new
 * runtime, while loadIR returns the decoded scope for a caller's runtime.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class vector_thumbnail_controller {
    /**
     * Under ISO-8859-1 each char becomes one byte, so both entry points decode the same raw IR
     * bytes.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // The Ruby filename is fixed here; loadIR takes it from its caller instead.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/vector_thumbnail_controller.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked, bypassing checked-exception declarations
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The return type is never produced; it only lets callers write throw sneakyThrow(t).
        throw (T)throwable;
    }
}
