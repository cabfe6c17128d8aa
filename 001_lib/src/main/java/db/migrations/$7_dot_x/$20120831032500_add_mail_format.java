/*
 * Decodes the Ruby scope serialized in script_ir and either runs it in a new runtime from main or
 * returns it unrun from loadIR. Both paths turn the string into bytes as ISO-8859-1, where each
 * char 0–255 becomes one byte, and pass every failure, including that checked encoding exception,
 * through rethrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120831032500_add_mail_format {

   private static final String script_ir = "" +
      new StringBuilder()
;

  public static void main(String[] args) {
    try {
      // main makes its own runtime, so the script runs apart from any other runtime.
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120831032500_add_mail_format.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby runtime, String file_name) {
    try {
      // The caller's runtime and file name are used here, and the scope is returned without being
      // run.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file_name);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
