/*
 * Decodes serialized JRuby IR held in a static string and either runs it in a new Ruby runtime or
 * returns the scope to a caller that supplies a runtime. Both paths pass any failure on unchanged.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class views_api_controller {
    /**
     * Each char becomes one byte via ISO-8859-1, so only chars up to 0xFF survive decoding.
     */
    private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            byte[] scriptBytes = script_ir.getBytes("ISO-8859-1");
            // This fixed path is the file name the decoded scope carries, while loadIR takes it
            // from the caller.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptBytes, "lib/helltool/controllers/api_internal/views_api_controller.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable t) {
            // rethrow never returns, so its return type only lets this line be written as a throw
            // statement.
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            byte[] scriptBytes = script_ir.getBytes("ISO-8859-1");
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptBytes, name);
            return scope;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it as a checked exception.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
