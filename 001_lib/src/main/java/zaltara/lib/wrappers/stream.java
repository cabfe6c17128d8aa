/*
 * Decodes the embedded Ruby IR into a JRuby scope: main runs it in a fresh runtime, while loadIR
 * returns it under a caller-chosen name, and both send any failure out unchecked through rethrow.
 */
package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class stream {
  /**
   * Read back as ISO-8859-1, which maps each char from 0 to 255 to one byte.
   */
  private static final String script_ir = "" +
"" +
"";
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/wrappers/stream.rb"));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      // Decodes anew on each call rather than caching a scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  // Rethrows any throwable, checked ones included, without declaring or wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so it is never checked at run time; the RuntimeException return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
