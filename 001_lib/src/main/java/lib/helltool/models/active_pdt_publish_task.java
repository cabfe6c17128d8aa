/*
 * Decodes a serialized JRuby IR scope kept in script_ir, then either runs it in a new Ruby runtime
 * (main) or returns it to a caller (loadIR). Both paths read the string as ISO-8859-1, so each
 * char maps to exactly one byte. Both pass RuntimeException and Error through unchanged and push
 * checked throwables out through rethrow.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class active_pdt_publish_task {
    private static final String script_ir = "";
    
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby, 
                    script_ir.getBytes("ISO-8859-1"), 
                    "lib/helltool/models/active_pdt_publish_task.rb"
                )
            );
        }
        catch (RuntimeException re) { throw re; }
        catch (Error error) { throw error; }
        catch (Throwable t) { throw rethrow(t); }
    }
    
    /**
     * Unlike main, the caller supplies the runtime and filename and must run the returned scope
     * itself.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby, 
                script_ir.getBytes("ISO-8859-1"),
                filename
            );
        }
        catch (RuntimeException re) { throw re; }
        catch (Error error) { throw error; }
        catch (Throwable t) { throw rethrow(t); }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
