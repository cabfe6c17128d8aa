/*
 * Decodes an embedded serialized JRuby IR scope and either runs it in a new Ruby runtime or
 * returns it to a caller's runtime, rethrowing any failure unchecked.
 */
package lib.helltool;

public class localization_tools {
    /**
     * Each char becomes one byte under ISO-8859-1, which both decoders rely on.
     */
    private static final String script_ir = "";
    public static void main(String[] args) {
        try {
            // Create a new Ruby runtime
            org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
            // Run the script in interpreted mode
            ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/localization_tools.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Decodes against the caller's runtime and filename without running it.
     */
    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String filename) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * The unchecked generic cast lets checked throwables escape unwrapped; it never returns, so
     * callers write throw sneakyThrow(t).
     */
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
