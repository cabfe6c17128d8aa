/*
 * Decodes a JRuby IR scope from the string's bytes, then either runs it in a new Ruby runtime or
 * hands it back for a caller's runtime; any failure is rethrown unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class timezone_mapper {
  private static final String IR = "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, IR.getBytes("ISO-8859-1"), "lib/looker/core/mappers/timezone_mapper.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      // ISO-8859-1 maps each char to exactly one byte, keeping the bytes intact.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, IR.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so the original throwable propagates as-is.
    throw (T) thrown;
  }
}
