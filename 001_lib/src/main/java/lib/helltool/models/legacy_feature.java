package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// simple class to invoke ruby code in a jar
public class legacy_feature {
    // serialized IR of the script, kept as ISO-8859-1 text
    private static final String script_ir = "" +
        "" +
        "";

    public static void main(String args[]) {
        try {
            Ruby  ruby   = Ruby.newInstance();
            IRScope script = legacy_feature.loadIR(ruby, "lib/helltool/models/legacy_feature.rb");

            ruby.runInterpreter(script);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
