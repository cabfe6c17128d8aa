/*
 * Builds a JRuby runtime, decodes the IR bytes held in script_ir into a scope tagged with a Ruby
 * file name, and interprets it; the static block sets script_ir when the class loads, before any
 * method reads it.
 */
package lib.helltool.monitoring;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class statsd {

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope = loadIR(ruby, "lib/helltool/monitoring/statsd.rb");

        ruby.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string yields
            // its bytes unchanged.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final static String script_ir;
    static {
        StringBuilder result = new StringBuilder();
        result.append("");
        script_ir = result.toString();
    }
}
