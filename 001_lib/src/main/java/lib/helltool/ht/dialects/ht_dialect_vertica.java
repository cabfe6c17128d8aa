/*
 * Decodes a serialized JRuby IR scope from a string read as ISO-8859-1 bytes, then either runs it
 * in a new runtime or returns it for the caller's runtime.
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_vertica {
  private final static String script_ir =
    "" +
    "" +
    "" +
    "";

  public static void main(String[] args) {
    try {
      // Each run builds its own runtime, sharing no state with other Ruby instances.
      Ruby __ruby__ = Ruby.newInstance();
      __ruby__.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          __ruby__,
          script_ir.getBytes("ISO-8859-1"),
          "lib/helltool/ht/dialects/ht_dialect_vertica.rb"
        )
      );
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The caller's filename replaces the fixed path main passes.
   */
  public static IRScope loadIR(Ruby __ruby__, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        __ruby__,
        script_ir.getBytes("ISO-8859-1"),
        filename
      );
    }
    catch (Throwable t) {
      // Failures surface unchecked, so callers need no throws clause.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it as checked.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw( (T) t);
  }
}
