/*
 * Decodes the bytes of script_ir into a JRuby IRScope: main runs it in a fresh runtime, and loadIR
 * returns it for the caller's runtime and file name. Failures pass through unchanged.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170816142232_scheduler_add_query_id {
  private static final String script_ir = "";
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the stored
      // bytes reach the decoder intact.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170816142232_scheduler_add_query_id.rb"));
    } catch (Throwable throwable) {
      throw rethrow$(throwable);
    } 
  }
  
  public static IRScope loadIR(Ruby ruby, String irFile) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), irFile);
    } catch (Throwable throwable) {
      throw rethrow$(throwable);
    } 
  }
  
  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
    throw (T)throwable;
  }
}
