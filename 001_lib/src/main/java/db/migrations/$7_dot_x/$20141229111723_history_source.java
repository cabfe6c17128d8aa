/*
 * Turns the embedded IR script into a JRuby scope: main builds its own runtime and runs the
 * decoded scope, while loadIR only decodes it for a caller-supplied runtime and name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20141229111723_history_source {
  private static final String scriptIr = (
    ""
  );
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char from 0 to 255 to the single byte of the same value, so the
      // string yields the script bytes one for one.
      ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          scriptIr.getBytes("ISO-8859-1"),
          "db/migrations/7.x/20141229111723_history_source.rb"
        )
      );
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  /**
   * Unlike main, the scope is returned unexecuted, and any decode error reaches the caller
   * unchanged.
   */
  public static IRScope loadIR(Ruby ruby, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        scriptIr.getBytes("ISO-8859-1"),
        scopeName);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  @SuppressWarnings({"unchecked","rawtypes"})
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
