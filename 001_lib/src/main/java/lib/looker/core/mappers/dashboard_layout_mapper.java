/*
 * Turns a serialized JRuby IR scope back into an IRScope; main interprets it in a fresh runtime
 * under a fixed path, and loadIR hands it to the caller's runtime.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_layout_mapper {
    private static final String script_ir = new StringBuilder()

.append("")

.toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Each char from 0 to 255 becomes the byte with the same value.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/dashboard_layout_mapper.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptFileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptFileName);
        } catch (Throwable t) {
            // Checked exceptions pass through rethrow unwrapped.
            throw rethrow(t);
        }
    }

    // Throws any Throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
