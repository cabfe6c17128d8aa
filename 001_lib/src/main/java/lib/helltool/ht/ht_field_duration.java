/*
 * Builds a string of serialized JRuby IR once at class load, then main creates a fresh runtime,
 * decodes that IR into a scope through loadIR and runs it in the interpreter.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loads and runs the serialized JRuby IR of ht_field_duration.rb.
 */

public class ht_field_duration {
    private static final String script_ir;
    static {
        StringBuilder builder = new StringBuilder();
        
        script_ir = builder.toString();
    }

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        IRScope scope = loadIR(runtime, "lib/helltool/ht/ht_field_duration.rb");
        runtime.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // ISO-8859-1 maps each char to exactly one byte, so the bytes come out unchanged.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            // rethrow never returns; the throw here only satisfies the compiler's return check.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
