/*
 * Stores a serialized JRuby IR script in a string and decodes it into a scope: main interprets it
 * in a new runtime, while loadIR only decodes it for a runtime and script name that the caller
 * supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20180718111653_add_allow_warnings_to_project_config {
  private static final String script_ir = new StringBuilder().append("").toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so this recovers the stored bytes one for
      // one.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20180718111653_add_allow_warnings_to_project_config.rb"));
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    throw (T)ex;
  }
}
