/*
 * Turns a string holding a JRuby IR scope back into bytes and decodes it. main creates its own
 * runtime and runs the scope at once, whereas loadIR decodes under the caller's runtime and name,
 * leaving any execution to the caller.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150413153716_csv_upload_created_built_dates {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, "db/migrations/7.x/20150413153716_csv_upload_created_built_dates.rb");
      runtime.runInterpreter(scope);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      // The caller's scriptName becomes the scope's file name here, while main always passes its
      // own fixed path.
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, scriptName);

      return scope;
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
