/*
 * Decodes a JRuby IR scope stored as the string constant scriptIr, and either runs it in a new
 * Ruby runtime (main) or returns it to a caller that already holds a runtime (loadIR). Any
 * Throwable from either path is rethrown unwrapped through sneakyThrow.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_id_only_mapper {
    private static final String scriptIr = 
          ""
        + "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so each char of scriptIr
            // becomes exactly one byte for the decoder.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/user_id_only_mapper.rb"));
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), filename);
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
