/*
 * Rebuilds a JRuby IR scope from a string: main decodes and interprets it in a new runtime, and
 * loadIR decodes the same bytes for a caller's runtime and returns it unrun.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_installation_content_mapper {
  private static final String scriptIr =
  "";

  
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/marketplace_installation_content_mapper.rb"));
    } catch (Throwable undeclared) {
      // getBytes declares a checked encoding exception; rethrow lets it, or any decode or run
      // failure, leave main unwrapped, and its return type lets this line read as a throw.
      throw rethrow(undeclared);
    }
  }
  public static IRScope loadIR(Ruby runtime, String scopeString) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, scriptIr.getBytes("ISO-8859-1"), scopeString);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
