/*
 * Decodes a stored Ruby interpreter scope from bytes, then either runs it in a new JRuby runtime
 * or returns it to a caller's runtime; any failure is rethrown unchecked.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_helpers {
    private static final String script_ir = new StringBuilder()
            .append("")                
        .append("")                
        .toString();

    public static void main(final String[] args) {
        final Ruby __ruby__ = Ruby.newInstance();
        try {
            
                // ISO-8859-1 maps each char below 256 to one byte of the same value.
                __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/query_helpers.rb"));
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T lets checked throwables pass without a throws clause; the return
     * type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
    
}
