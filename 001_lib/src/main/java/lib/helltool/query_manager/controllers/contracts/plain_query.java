/*
 * Decodes a serialized JRuby IR scope stored in a string, then either runs it in a new runtime or
 * returns it to a caller's runtime. Both paths rethrow any failure unchecked.
 */
package lib.helltool.query_manager.controllers.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class plain_query {
    private static final String script_ir = new StringBuilder("").append("").toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to one identical byte, so the string
            // round-trips to the original bytes.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/contracts/plain_query.rb");
            runtime.runInterpreter(scope);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * The caller supplies the runtime and the filename that the decoded scope records.
     */
    public static IRScope loadIR(Ruby runtime, String scriptFilename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptFilename);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The erased cast lets checked exceptions escape undeclared; the return type lets callers
     * write "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
