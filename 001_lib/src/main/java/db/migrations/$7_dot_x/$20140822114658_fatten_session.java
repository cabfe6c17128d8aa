/*
 * Decodes the embedded string into a Ruby IR scope, then either runs it in a new JRuby runtime or
 * returns it for a caller's runtime; both paths rethrow any failure unwrapped.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140822114658_fatten_session {
  private static final String script_ir = "";

  public static void main(String[] args) {
      try {
          Ruby ruby = Ruby.newInstance();
          // ISO-8859-1 maps each char to exactly one byte, so the string turns back into its byte
          // array intact.
          ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140822114658_fatten_session.rb"));
      } catch (Throwable thrown) {
          // rethrow$ throws itself; the outer throw only satisfies the compiler's return checks.
          throw rethrow$(thrown);
      }
  }
  public static IRScope loadIR(Ruby ruby, String name) {
      try {
          // The name becomes the decoded scope's file name.
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
      } catch (Throwable thrown) {
          throw rethrow$(thrown);
      }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The cast to T is erased, so checked exceptions pass through undeclared.
      throw (T) thrown;
  }
}
