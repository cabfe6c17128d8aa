package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_mariadb {
    // script IR
    private static final String script_ir = new StringBuilder()
        .append("").toString();

    // JRuby main to run script
    public static void main(String[] args) {
        try {
            // create a runtime
            Ruby runtime = Ruby.newInstance();

            // load IR for script body
            IRScope scriptScope = loadIR(
              runtime, "lib/helltool/ht/dialects/ht_dialect_mariadb.rb");

            // run it
            runtime.runInterpreter(scriptScope);
        } catch (Throwable t) { throw rethrow$(t); }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
              runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
