/*
 * Two paths share one serialized IR string: main decodes it into a new Ruby runtime and interprets
 * it, while loadIR decodes it for a caller's runtime and returns the scope.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Compiled JRuby shim: decodes the embedded IR of ht_dimension_fill.rb and runs it.
 */
public class ht_dimension_fill {

    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char from 0 to 255 into one byte, so the string's chars come
            // back as raw IR bytes.
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_dimension_fill.rb");
            ruby.runInterpreter(script);
        } catch (Throwable x) { throw sneakyThrow(x); }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
            return script;
        } catch (Throwable x) { throw sneakyThrow(x); }
    }

    /**
     * Rethrows any Throwable unchecked by casting to an inferred type parameter; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("all")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T { throw (T)x;  }
}
