/*
 * Decodes a JRuby IR script held in a string into an IRScope, either running it in a new Ruby
 * runtime from main or returning it from loadIR for a caller's runtime; any failure propagates
 * unchecked.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class url_query_helpers {
  private static final String script_ir = new StringBuilder()
    .append("")
.toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      
      // ISO-8859-1 maps each char below 256 to one byte of the same value.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/url_query_helpers.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Decodes against the caller's runtime and file name without running the scope.
   */
  public static IRScope loadIR(Ruby runtime, String file) {
    IRScope scope = null;
    try {
      scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      throw rethrow(t);
    }
    return scope;
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
