/*
 * Rebuilds a JRuby IR scope from the bytes in script_ir: main interprets it in a new Ruby runtime
 * named after a fixed .rb path, and loadIR returns the decoded scope for a runtime and filename
 * the caller supplies.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class datagroup_mapper {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/datagroup_mapper.rb"));
        } catch(Throwable t) {
            sneakyThrow(t);
            return;
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // Every char becomes one byte under ISO-8859-1, which keeps the stored IR bytes intact
            // for the decoder.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch(Throwable t) {
            sneakyThrow(t);
            // The compiler can't tell that sneakyThrow always throws, so this return is still
            // required.
            return null;
        }
    }
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
