/*
 * Decodes a Ruby script's IR from a string field. main runs it in a fresh JRuby runtime, and
 * loadIR returns the decoded scope for the caller to run.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200121112929_move_cache_index_last_touched_index {
  @SuppressWarnings("nls")
  private static final String script_ir = new StringBuilder()
  .append("")
    .toString();

  public static void main(java.lang.String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          "db/migrations/7.x/20200121112929_move_cache_index_last_touched_index.rb"
        )
      );
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, java.lang.String filename) {
    try {
      // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string yields the
      // raw IR bytes. Its checked encoding exception falls into the catch below.
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          filename
      );
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
