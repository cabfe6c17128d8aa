/*
 * Turns a Ruby script, held as serialized interpreter IR in a string, back into a scope with
 * JRuby. `main` runs that scope in a new runtime, while `loadIR` returns it for a caller's
 * runtime.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class look_move_plan_mapper {
    /**
     * Its bytes are taken with ISO-8859-1, which maps each char from 0 to 255 to one byte.
     */
    private final static String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // The fixed name is used as the scope's source file name.
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/look_move_plan_mapper.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby __ruby__, String fileName) {
        try {
            // Only decodes the scope; the caller chooses the runtime and file name and decides
            // when to run it.
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
