/*
 * Decodes a serialized JRuby IR scope held in a string constant, reading its characters as
 * ISO-8859-1 bytes, then either runs it in a new interpreter or returns it for a caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class whitelabel_configuration {
    private static final String script_ir = ("").toString();
    public static void main(String[]argv) {
        Ruby runtime = Ruby.newInstance();
        String name = "lib/helltool/models/whitelabel_configuration.rb";
        try {
            // Decoding or interpreter errors, checked or not, leave main unwrapped through
            // rethrow.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name));
        } catch (Throwable t) { throw rethrow(t);}
    }
    /**
     * Only decodes and does not run, so the caller supplies the runtime and the source name.
     */
    public static IRScope loadIR(Ruby runtime, String name)  {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {throw rethrow(t);}
    }
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
