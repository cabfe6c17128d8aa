/*
 * Decodes a JRuby IR scope from the bytes of script_ir and either runs it in a new runtime (main)
 * or returns it to a caller that supplies its own runtime and scope name (loadIR). Any failure is
 * rethrown unchanged through sneakyThrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20141125115746_add_active_flag_to_dashboard_layout {
    /**
     * Read only as ISO-8859-1 bytes, where each char becomes one byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    
    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // The scope name here is the Ruby migration's source path.
            __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20141125115746_add_active_flag_to_dashboard_layout.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String scopeName) {
        try {
            // Nothing runs here; the caller decides when to interpret the returned scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows any throwable unchanged without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
       throw (T) t;
    }
}
