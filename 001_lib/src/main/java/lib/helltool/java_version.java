/*
 * Runs or loads a JRuby script kept as serialized IR in a string constant. The string is turned
 * into bytes and decoded into an IRScope. main decodes it into a new runtime and interprets it,
 * while loadIR decodes it against the caller's runtime and path without running it.
 */
package lib.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class java_version {
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        byte[] scriptBytes = null;
        
        try {
            // ISO-8859-1 maps each char below 256 to exactly one byte, so binary data stored in
            // the string comes back byte for byte.
            scriptBytes = script_ir.getBytes("ISO-8859-1");
        } catch (final java.io.UnsupportedEncodingException e) {
            // Cannot happen, ISO-8859-1 is required by every JVM implementation.
            throw rethrow(e);
        }
        
        IRScope irScope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptBytes, "lib/helltool/java_version.rb");
        runtime.runInterpreter(irScope);
    }

    public static IRScope loadIR(Ruby runtime, String scriptPath) {
        byte[] scriptBytes = null;
        
        try {
            scriptBytes = script_ir.getBytes("ISO-8859-1");
        } catch (final java.io.UnsupportedEncodingException e) {
            // Cannot happen, ISO-8859-1 is required by every JVM implementation.
            throw rethrow(e);
        }
        
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptBytes, scriptPath);
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception passes through unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
