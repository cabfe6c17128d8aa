/*
 * Turns the string in script_ir back into a JRuby IR scope, and either runs it in a new runtime
 * from main or hands it to a caller's runtime through loadIR.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class group_member_mapper {
    private static final String script_ir = new StringBuilder().append("").toString();
    
    public static void main(String[] argv$) {
        try {
            Ruby rubyInstance = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the stored bytes reach the decoder
            // unchanged.
            rubyInstance.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(rubyInstance, script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/mappers/group_member_mapper.rb"));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    
    /**
     * Erasure makes the cast unchecked, so the original throwable escapes without a wrapper.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T)ex;
    }
}
