/*
 * Decodes a JRuby IR scope stored as a string, either running it in a new runtime from main or
 * returning it to a caller's runtime through loadIR.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ability_helpers {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();

      // ISO-8859-1 maps each char below 256 to a single byte of the same value, so the string's
      // bytes pass through unchanged.
      IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/ability_helpers.rb");
      runtime.runInterpreter(staticScope);

    } catch (Throwable t) { throw rethrow(t);}
  }

  /**
   * The caller supplies the runtime and the top-level scope name, and the decoded scope is
   * returned without being run.
   */
  public static IRScope loadIR(Ruby runtime, String toplevelScopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), toplevelScopeName);

    } catch (Throwable t) { throw rethrow(t);}}  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    // Rethrows any throwable, checked or not, without wrapping it
    throw (T) ex;
  }
}
