/*
 * Runs the script held as encoded IR in script_ir: main decodes it into a new JRuby runtime and
 * interprets it, while loadIR only decodes it into a caller's runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160908120657_add_async_query_params_to_history {
  private static final String script_ir = new StringBuilder()
  .append("")
  .toString();

  public static void main(String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, restoring the encoded bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160908120657_add_async_query_params_to_history.rb"));
    } catch (Throwable t) { throw rethrow(t); }
  }

  public static org.jruby.ir.IRScope loadIR(Ruby ruby, String filename) {
    org.jruby.ir.IRScope retVal = null;
    try { retVal = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename); } catch (Throwable t) { throw rethrow(t); }
    return retVal;
  }

  /**
   * Rethrows any Throwable unwrapped, checked ones included, via an unchecked cast.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
