package lib.helltool.configuration.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/*
 * Contract for cache.
 */
public class cache {
    private static final String scriptIr;

    /**
      * The main method, used to kick off JRuby environment
      * if you are running this class as a main class.
      */
    public static void main(String[] argv) {
        try {
            Ruby ruby = Ruby.newInstance();

            // the IR is stored as ISO-8859-1 bytes
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/configuration/contracts/cache.rb"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decodes the stored IR into a scope for the given file name.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // the IR is stored as ISO-8859-1 bytes
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        StringBuilder ir = new StringBuilder();
        ir.append("");
        scriptIr = ir.toString();
    }
}
