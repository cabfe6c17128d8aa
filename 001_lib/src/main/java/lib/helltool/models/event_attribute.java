/*
 * Decodes the embedded string into a Ruby scope: main creates a new runtime and runs it under the
 * script's own path, while loadIR only decodes it against the given runtime and filename, leaving
 * execution to the caller.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Serialized IR of lib/helltool/models/event_attribute.rb, run through the JRuby interpreter
public class event_attribute {

    private static final String script_ir =
              "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, 
                script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/event_attribute.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable t) { throw rethrow(t); }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, 
                script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) { throw rethrow(t); }
    }

    // Rethrows any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
