/*
 * Decodes a serialized JRuby IR scope held in a string, either returning it for a caller's runtime
 * or running it in a fresh runtime from the command line.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml_model_explore_mapper {
  /**
   * Serialized IR, one byte per char; ISO-8859-1 turns each char back into that byte.
   */
  private static final String script_ir = new StringBuilder("")
  .append("")
   .append("")
  .toString();

  /**
   * Any decoding failure is rethrown unchecked through rethrow$.
   */
  public static IRScope loadIR(Ruby runtime, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch (Throwable t) { throw rethrow$(t); }
  }

  /**
   * Creates its own runtime and interprets the scope, naming it by the script path.
   */
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/lookml_model_explore_mapper.rb"));
    } catch (Throwable t) { throw rethrow$(t); }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates as is.
    throw (T) thrown;
  }
}
