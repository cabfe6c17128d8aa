/*
 * Turns a stored string into a JRuby IR scope. main runs it in a new runtime, while loadIR hands
 * back the decoded scope without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20191213153428_index_user_dot_timezone {
  private static final String script_ir =
      "" +
      "";
  public static void main(String[] args) {
    try {
Ruby ruby = Ruby.newInstance();
ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20191213153428_index_user.timezone.rb"));
    } catch(Throwable t) {
      // getBytes with a charset name declares a checked exception. rethrow passes it, and any
      // other failure, on unchanged.
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
