/*
 * Decodes a serialized JRuby IR scope held in a string and either runs it in a fresh runtime from
 * main or hands it to a caller's runtime through loadIR, rethrowing any failure unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class render_task_mapper {

  private static final String script_ir =
"";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the serialized form reaches the decoder
      // intact.
      IRScope scope =
          IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/render_task_mapper.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(final Ruby runtime, final String irName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), irName);
    } catch (Throwable t) {
      // sneakyThrow never returns; the throw only marks this path as ending, so no IRScope value
      // is needed.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast is unchecked, so the original throwable propagates as it is.
    throw (T) t;
  }
}
