/*
 * Decodes the serialized script in script_ir into a JRuby IR scope; main runs it in a new runtime,
 * while loadIR returns it to the caller, and both rethrow failures unchecked.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * JRuby compiler-generated Java class that loads the persisted IR of ht_field_time.rb.
 */
public class ht_field_time {
    private static final String script_ir =
        new StringBuilder()
        .append("")
        .toString();
    
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 turns each char below 256 into exactly one byte, so the string's chars
            // map one for one onto the bytes handed to the decoder.
            IRScope script_ir_scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_time.rb");
            runtime.runInterpreter(script_ir_scope);
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }
    
    public static IRScope loadIR(Ruby runtime, String name) {
        try {
            IRScope script_ir_scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
            return script_ir_scope;
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
