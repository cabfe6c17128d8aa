/*
 * Rebuilds a Ruby scope from the bytes held in script_ir and either runs it in a fresh JRuby
 * runtime from main or hands it to a caller through loadIR.
 */
package lib.helltool.query_manager.controllers.validators;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class execute_queries_request {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        final Ruby runtime = org.jruby.Ruby.newInstance();
        try {
            // ISO-8859-1 maps each char to exactly one byte of the same value, so the string
            // yields its bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/validators/execute_queries_request.rb"));
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    /**
     * Only decodes the scope under the caller's filename and does not run it.
     */
    public static IRScope loadIR(final Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T { throw (T) t; }
}
