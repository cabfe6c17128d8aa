/*
 * Turns a serialized JRuby IR scope kept in a string constant back into an IRScope, then either
 * runs it in a fresh runtime or hands it to a caller's runtime, rethrowing any failure unchecked.
 */
package lib.helltool.cache;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class streaming_cache {
  /**
   * Read back as ISO-8859-1, which maps each char to exactly one byte.
   */
  private static final String script_ir = "" +
  "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/cache/streaming_cache.rb");
      ruby.runInterpreter(script);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The given name becomes the scope's file name; nothing is run here.
   */
  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
      return script;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Throws any Throwable unchecked; the return type only lets callers write "throw rethrow(t)".
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    throw (T)th;
  }
}
