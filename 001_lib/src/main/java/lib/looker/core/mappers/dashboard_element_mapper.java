package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Java launcher for Ruby script: lib/looker/core/mappers/dashboard_element_mapper.rb
 */
public class dashboard_element_mapper {

    private static final String script_ir = new StringBuilder()
		.append("")
		.toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/dashboard_element_mapper.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Load the compiled Ruby script IR code and return it as an IRScope.
     * This can for example be executed using {@code ruby.runInterpreter(IRScope)}.
     *
     * @param ruby an instance of {@link Ruby}.
     * @param fileName a filename to associate with the IR code.
     * @return an {@link IRScope} for the Ruby script.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows any throwable unchanged, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
