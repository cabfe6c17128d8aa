/*
 * Decodes a serialized JRuby IR script held in a string into an IR scope: main runs it at once in
 * a new runtime under a fixed file name, while loadIR only decodes it into the caller's runtime
 * under the caller's name.
 */
package lib.looker.core.mappers;

public class app_state_mapper {
    private static final String script_ir = "";

    // Entry Point (Run it directly)
    public static void main(String[] args) {
        try {
            org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
            // ISO-8859-1 turns each char into one byte of the same value.
            org.jruby.ir.IRScope irScope = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/app_state_mapper.rb"
            );
            ruby.runInterpreter(irScope);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Decodes the embedded IR, attributed to the given file name
    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String fileName) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, script_ir.getBytes("ISO-8859-1"), fileName
            );
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
