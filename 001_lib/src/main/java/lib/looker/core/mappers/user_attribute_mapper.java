/*
 * Decodes a serialized JRuby IR scope from script_ir's ISO-8859-1 bytes, and either runs it in a
 * fresh runtime (main) or returns it for a caller's runtime (loadIR). Any failure is rethrown
 * unchecked through sneakyThrow.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_attribute_mapper {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so both decoders must use that charset.
     */
    private static final String script_ir = new StringBuilder()
.append("")
.toString();
    
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Uses a fixed .rb path as the scope's filename, whereas loadIR takes it from the
            // caller.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/user_attribute_mapper.rb"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    // Rethrows any throwable unchecked, without wrapping it.
    @java.lang.SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T { throw (T) throwable; }
}
