/*
 * Keeps a serialized JRuby IR scope as a string. It either runs that scope in a fresh Ruby runtime
 * from main, or decodes it for a caller's runtime through loadIR. Both paths decode the same bytes
 * and rethrow failures unchanged.
 */
package lib.helltool.conditional_alerts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class alerts_query_service {
    /**
     * ISO-8859-1 maps each char to one byte, so every char must lie in 0–255.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .append("")
        .toString();
    
    public static void main(String[] args) {
        try {
            Ruby runtime1 = Ruby.newInstance();
            // The path string becomes the decoded scope's name.
            runtime1.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime1, script_ir.getBytes("ISO-8859-1"), "lib/helltool/conditional_alerts/alerts_query_service.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        
    }
    
    public static IRScope loadIR(Ruby runtime, String scopeName) {
        try {
            // Returns the scope without running it, named by the caller.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The cast is unchecked, so the throwable leaves unchanged. The return type lets callers
        // write "throw sneakyThrow(t)".
        throw (T) e;
    }
}
