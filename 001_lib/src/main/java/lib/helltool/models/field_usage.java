package lib.helltool.models;

import org.jruby.Ruby;

/**
 * Keeps a serialized JRuby IR scope, either running it in a new runtime or returning the decoded
 * scope to a caller.
 */
public class field_usage {
    /**
     * Both decode paths read this with ISO-8859-1, so each char becomes exactly one byte.
     */
    private final static String script_ir = new StringBuilder("")
        .append("").toString();
    public static void main(final String[] args) {
        try {
            final Ruby __runtime = Ruby.newInstance();

            // Decodes the bytes into a scope tagged with the script path, then interprets it.
            __runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(__runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/models/field_usage.rb"));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    public static org.jruby.ir.IRScope loadIR(Ruby runtime, final String fileName) {
        try {
            // Decodes only; the caller's runtime decides when to execute.
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), fileName);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    // Rethrows any throwable without wrapping it, so checked exceptions need not be declared.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable escape unchanged, so the return is never
        // reached.
        throw (T) thrown;
    }
}
