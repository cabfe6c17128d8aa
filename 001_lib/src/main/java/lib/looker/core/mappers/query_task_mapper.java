/*
 * Decodes the embedded Ruby IR into an IRScope that main runs in a new runtime and loadIR returns.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_task_mapper {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/query_task_mapper.rb"));
    } catch( Throwable t ) {
      rethrow(t);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch( Throwable t ) {
      rethrow(t);
      // Never reached, since rethrow always throws; Java needs a return on this path.
      return null;
    }
   }
  
  /**
   * T is inferred as unchecked at each call, so checked throwables escape without a throws clause.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
