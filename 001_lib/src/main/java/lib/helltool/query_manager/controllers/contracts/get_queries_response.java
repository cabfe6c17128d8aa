/*
 * Rebuilds a JRuby IRScope from IR kept serialized in a string, then either runs it in a new Ruby
 * runtime from main or returns it through loadIR for a caller's runtime; failures pass through
 * rethrow unchanged.
 */
package lib.helltool.query_manager.controllers.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class get_queries_response {
    private static final String scriptIr = new StringBuilder()
      .append("")
      .toString();
    
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, giving the
            // decoder raw bytes.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/contracts/get_queries_response.rb"));
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
