/*
 * Decodes a stored byte image of a JRuby IR scope, read as ISO_8859_1 so each character gives one
 * byte. main runs it in a new runtime, and loadIR returns it to the caller's runtime unrun.
 */
package lib.looker.core;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine_api_dsl {
    private static final String script_ir =
          ""
        ;

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/looker/core/engine_api_dsl.rb"));
        } catch (Throwable thrown) {
            // Writing throw here lets the compiler see that the block ends, since rethrow itself
            // always throws.
            throw rethrow(thrown);
        }
    }

    /**
     * The caller picks the runtime and the file name recorded on the scope.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
