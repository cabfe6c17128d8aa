/*
 * Holds a Ruby program as serialized IR text and either runs it in a fresh JRuby runtime through
 * main or decodes it into a caller's runtime through loadIR, with any failure passed on unchanged
 * by rethrow.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class value_suggestion_mapper {
  /**
   * ISO-8859-1 maps each char to exactly one byte, so the decoder sees the same byte sequence the
   * string holds.
   */
  private static final String irScript = "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // Each call builds its own runtime, decodes under a fixed .rb filename and runs the scope at
      // once.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, irScript.getBytes("ISO-8859-1"), "lib/looker/core/mappers/value_suggestion_mapper.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      // Only decodes; the caller owns the runtime and decides when to run the returned scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, irScript.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
