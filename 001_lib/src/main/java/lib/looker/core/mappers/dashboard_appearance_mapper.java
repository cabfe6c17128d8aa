package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_appearance_mapper {
    // serialized IR of the script, stored as ISO-8859-1 text
    private static final String script_ir = new StringBuilder()
        .append("").toString();

    // script main entry point
    public static void main(java.lang.String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            IRScope outerScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/dashboard_appearance_mapper.rb");
            ruby.runInterpreter(outerScope);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Decodes the IR scope of this script.
     * @param ruby the current ruby instance
     * @param file the name of the file
     * @return the IRScope for this script
     */
    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // rethrows any throwable without having to declare checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e)
        throws T {
        throw (T) e;
    }
}
