/*
 * Rebuilds a JRuby IR scope from bytes held in a string: main decodes it and runs it in a fresh
 * runtime, while loadIR decodes it for a caller's runtime without running it; both paths rethrow
 * any failure unchecked.
 */
package lib.helltool.ht.new_compiler_adapters;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class to_dictionary_adapter {
    /**
     * Encoded with ISO-8859-1 on use, so each char becomes exactly one byte.
     */
    private static final String script_ir = ""
                                  + "";
    
    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        try {
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/new_compiler_adapters/to_dictionary_adapter.rb"));
        } catch (Throwable e) {
        	throw rethrow(e);
        }
    }

    /**
     * Unlike main, only decodes; the caller chooses the runtime and the filename attached to the
     * scope.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
        	throw rethrow(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        // Rethrows any Throwable without declaring it; this method never returns normally.
        throw (T)ex;
    }
}
