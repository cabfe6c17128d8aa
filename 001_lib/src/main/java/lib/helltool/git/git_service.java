/*
 * Decodes a serialized JRuby IR scope held in a string constant. main runs that scope in a new
 * runtime. loadIR instead returns the decoded scope for a runtime and file path the caller gives.
 * Both paths pass any failure through rethrow unchanged.
 */
package lib.helltool.git;

public class git_service {
    private static final String script_ir =
        "";

    public static void main(String[] args) {
        try {
            org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
            // ISO-8859-1 turns each char into one byte of the same value, so the string's chars
            // come back as the exact bytes to decode.
            org.jruby.ir.IRScope script = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/git/git_service.rb");
            runtime.runInterpreter(script);
        } catch (Throwable thrown) {
            // rethrow never returns normally, so this throw is never reached.
            throw rethrow(thrown);
        }
    }

    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String filePath) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), filePath);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
