/*
 * Decodes a serialized JRuby IR script kept as a string. main runs it in a new runtime, and loadIR
 * returns the scope for a runtime and name the caller chooses.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190103144919_add_attach_logo_to_mail_job {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();
  
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190103144919_add_attach_logo_to_mail_job.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable t) {throw rethrow(t);}
  }
  
  public static IRScope loadIR(Ruby runtime, String execName) {
    try {
    // Any checked exception from decoding leaves through rethrow without being wrapped, so callers
    // see the original throwable.
    return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), execName);
    } catch (Throwable t) {throw rethrow(t);}
  }
  
  // Rethrows any throwable unchecked, bypassing checked-exception declarations
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
