/*
 * Decodes a serialized JRuby IR scope from script_ir, either running it in a new runtime from main
 * or returning it through loadIR, and rethrows any failure unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_nonce {
    private static final String script_ir = new StringBuilder()
                                                    .append("")
                                                    .toString(); 
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char up to 255 to one byte of the same value.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                             	                      "lib/helltool/models/oidc_nonce.rb")); 
        } catch (Throwable ex) { 
            throw sneakyThrow(ex); 
        }
    }
    

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable ex) { 
            throw sneakyThrow(ex); 
        }
    }
    
    /**
     * The unchecked cast to an erased type parameter lets checked exceptions escape without a
     * throws clause, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T { 
        throw (T)ex; 
    } 
}
