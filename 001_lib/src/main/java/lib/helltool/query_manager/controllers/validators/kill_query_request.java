/*
 * Decodes the serialized JRuby IR kept in script_ir; main runs it as the named .rb file in a new
 * runtime, and loadIR hands the scope to a given runtime.
 */
package lib.helltool.query_manager.controllers.validators;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class kill_query_request {
  private static final String script_ir = "";
    
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/validators/kill_query_request.rb"));
    } catch (Throwable t) {
      // getBytes can throw a checked encoding exception, which rethrow passes out without
      // wrapping.
      throw rethrow(t);
    }
  }
    
  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
    
  // Rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
