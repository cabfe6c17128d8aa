/*
 * Stores a serialized JRuby IR scope in a string and decodes it into an IRScope: main builds a
 * fresh runtime and interprets the scope under a fixed script path, while loadIR only decodes it
 * for a caller's runtime and name.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class credentials_oidc_mapper {
  private static final String scriptIr =
"";
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to exactly one byte, so the string turns back into the
      // bytes it was built from.
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/credentials_oidc_mapper.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
