/*
 * Decodes a stored JRuby IR scope, then either runs it in a fresh runtime or returns it to a
 * caller.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class sql_queries_api_controller {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes restores the stored bytes unchanged.
     */
    private static final String script_ir = new StringBuilder(""
                ).toString();

    public static void main(String[] args) { try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/sql_queries_api_controller.rb"));
        } catch (Throwable t) {throw rethrow$(t);}
    }

    public static IRScope loadIR(Ruby ruby, String fileName) { try {
        // Only decodes; the caller runs the scope, which is labelled with the caller's fileName.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {throw rethrow$(t);}
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Generic T is erased, so the cast goes unchecked and the original throwable escapes.
        throw (T) thrown;
    }
}
