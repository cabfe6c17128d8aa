/*
 * Turns a stored string of serialized JRuby IR into a runnable scope, either for a caller's
 * runtime and filename or, from main, in a new runtime it interprets at once.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class scheduled_render_properties {
    private static final String script_ir = new StringBuilder()
        .append("").toString();

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string yields the
      // stored bytes unchanged.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      // rethrow always throws, so this throw is never reached and only ends the method.
      throw rethrow(t);
    }
  }

  public static void main(String[] args) {
    Ruby runtime;
    try {
      runtime = Ruby.newInstance();
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          "lib/helltool/models/scheduled_render_properties.rb"
        )
      );
    } catch (Throwable t) {
      // Checked exceptions leave main unwrapped.
      rethrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

}
