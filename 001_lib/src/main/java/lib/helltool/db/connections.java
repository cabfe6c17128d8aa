/*
 * Decodes a serialized Ruby IR scope kept in a string, then either runs it in a new JRuby runtime
 * or returns it for the caller's runtime. Both paths read the string as ISO-8859-1, one byte per
 * char, and rethrow failures unwrapped.
 */
package lib.helltool.db;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class connections {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/db/connections.rb");
      ruby.runInterpreter(scope);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Unlike main, this only decodes, leaving the runtime, the source name and the execution to the
   * caller.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
      return scope;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so the original throwable escapes unchanged; the RuntimeException return
    // type lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
