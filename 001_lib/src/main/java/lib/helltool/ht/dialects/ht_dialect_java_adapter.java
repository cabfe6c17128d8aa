/*
 * Decodes a serialized JRuby IR scope stored in a string, then either runs it in a new runtime
 * (main) or returns it for a caller's runtime (loadIR).
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_java_adapter {
    /**
     * Holds one byte per char, because ISO-8859-1 maps chars 0–255 back to identical byte values.
     */
    private static final String script_ir =
        "" +
        "";

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    IRScope scope;
    try {
      scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/ht/dialects/ht_dialect_java_adapter.rb");
    } catch (Throwable e) {
      // The throw lets the compiler treat scope as assigned, since rethrow$ never returns.
      throw rethrow$(e);
    }
    ruby.runInterpreter(scope);
  }

  /**
   * Returns the decoded scope without running it, under the caller's script name.
   */
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    }
    catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  // Rethrows any throwable, including checked ones, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
