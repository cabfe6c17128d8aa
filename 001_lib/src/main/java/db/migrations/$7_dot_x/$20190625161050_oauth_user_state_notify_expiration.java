/*
 * Turns the embedded string into a JRuby IR scope and either interprets it in a new runtime from
 * main or gives it to a caller's runtime via loadIR. Any throwable passes on unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190625161050_oauth_user_state_notify_expiration {
  private static final String script_ir =
"";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();

      // The path given here is the file name attached to the decoded scope.
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        script_ir.getBytes("ISO-8859-1"),
        "db/migrations/7.x/20190625161050_oauth_user_state_notify_expiration.rb");

      ruby.runInterpreter(script);
    } catch (Throwable t) {
      rethrowUnchecked(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        script_ir.getBytes("ISO-8859-1"),
        file);
    } catch (Throwable t) {
      rethrowUnchecked(t);

      // This only satisfies Java's return rule, since the call above always throws.
      return null;
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }
}
