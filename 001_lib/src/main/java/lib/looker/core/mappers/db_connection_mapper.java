package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class db_connection_mapper {
    // Serialized IR of the main script, stored as ISO-8859-1 text
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            // Initialize JRuby runtime
            Ruby ruby = Ruby.newInstance();

            // Decode the IR scope
            IRScope irScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/mappers/db_connection_mapper.rb");

            // Run the IR scope
            ruby.runInterpreter(irScope);
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    // Expose a method to load the IR
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            // Decode and return the IR scope
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    // Rethrows any throwable unchanged, without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
