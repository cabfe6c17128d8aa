package lib.looker.core.mappers;

import org.jruby.Ruby;

/**
 * JRuby IR-compilation-bundle launcher for {@code look_mapper}. Decodes the bundled IR
 * scope via {@code IRRuntimeHelpers#decodeScopeFromBytes} and runs it.
 */
public class look_mapper {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby runtime = org.jruby.Ruby.newInstance();
            runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/look_mapper.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby runtime, String name) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), name);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
