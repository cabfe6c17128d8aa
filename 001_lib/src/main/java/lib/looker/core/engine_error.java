/*
 * Decodes a serialized JRuby IR scope stored in a string, either running it in a new runtime or
 * returning it for a caller's runtime. Both paths read the string's bytes as ISO-8859-1 and pass
 * any failure through rethrow, so checked exceptions escape without being declared.
 */
package lib.looker.core;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine_error {
  private static final String script_ir =
      "" +
      "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // Uses a fresh runtime and a fixed script path, unlike loadIR.
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          "lib/looker/core/engine_error.rb"
        )
      );
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Decodes only; the caller supplies the runtime and path and decides when to run the scope.
   */
  public static IRScope loadIR(Ruby runtime, String scriptPath) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          scriptPath
      );
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates unchanged; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
