/*
 * Keeps a Ruby script as serialized JRuby IR, and either runs it in a new runtime from main or
 * gives the decoded scope to a caller of loadIR. Both paths decode the same constant.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20171110113027_render_job_retry {
  private static final String script_ir =
    ""
  ;

  public static void main(final String[] args) {
    try {
      final Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20171110113027_render_job_retry.rb"));
    } catch (final Throwable t) {
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(final Ruby runtime, final String filename) {
    try {
      // ISO-8859-1 maps each char to a single byte, so the string's chars pass through unchanged
      // as raw IR bytes.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (final Throwable t) {
      throw rethrow(t);
    }
  }
  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
    throw (T) t;
  }
}
