/*
 * Rebuilds a JRuby IR scope from an embedded string and either interprets it in a new runtime
 * (main) or hands it unrun to a caller's runtime (loadIR).
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150326120419_user_chat_disabled {
  private static final String script_ir =
      new StringBuilder()
      .append("")
      .toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20150326120419_user_chat_disabled.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  /**
   * The caller picks the runtime and the file name that labels the decoded scope.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable t) {
      // A decode failure reaches the caller as the thrown exception, unwrapped.
      throw sneakyThrow(t);
    }
  }
  // Rethrows any throwable unchecked; the return type only lets callers write "throw".
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
