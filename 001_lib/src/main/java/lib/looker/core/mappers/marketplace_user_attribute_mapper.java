/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new Ruby runtime
 * or returns it for a caller's runtime; both paths rethrow any failure unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_user_attribute_mapper {
    private static final String script_ir =
      ""
;

    public static void main(String[] args) {
        try {
          Ruby runtime = Ruby.newInstance();
          // ISO-8859-1 maps each char to one byte, so the decoder reads the string's chars as
          // exact byte values.
          IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/marketplace_user_attribute_mapper.rb");
          runtime.runInterpreter(scope);
        } catch(Throwable t) {
          throw rethrow(t);
        }
    }

    /**
     * Decodes only, under the caller's filename; running the scope is left to the caller.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
      } catch(Throwable t) {
        throw rethrow(t);
      }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
    }

}
