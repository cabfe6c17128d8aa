/*
 * Runs a Ruby script stored as serialized JRuby IR: main interprets it in a new runtime, while
 * loadIR decodes it for a runtime and file name the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20181109115127_color_collections_pk {
  private static final String script_ir = new StringBuilder()
      .append("").toString();

  public static void main(String[] argv) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the decoder gets the stored bytes
      // unchanged.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20181109115127_color_collections_pk.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Decodes the embedded IR of this script under the given file name.
   */
  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The unchecked cast lets checked throwables escape unwrapped; returning RuntimeException lets
   * callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T)e;
  }
}
