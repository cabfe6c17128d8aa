/*
 * Decodes a serialized JRuby IR scope stored in a static string, then either runs it in a new Ruby
 * runtime or hands it to a caller's runtime. Both paths read the string as ISO-8859-1 bytes and
 * rethrow any failure unwrapped.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_data_mapper {
  /**
   * ISO-8859-1 maps each char to one byte, so this string carries raw bytes unchanged.
   */
  private static final String script_ir;
	static {
	   script_ir =
		 "";
	}

  public static void main(final String[] args) {
    Ruby runtime = null;
    try {
      runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/marketplace_data_mapper.rb"));
    } catch (Throwable t) {
      // sneakyThrow never returns; this throw only ends the path.
      throw lib.looker.core.mappers.marketplace_data_mapper.<RuntimeException>sneakyThrow(t);
    }
  }

  /**
   * Decodes without running, so the caller decides when and whether to interpret the scope.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
    	return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
    	throw lib.looker.core.mappers.marketplace_data_mapper.<RuntimeException>sneakyThrow(t);
    }
  }

  /**
   * The cast to T is erased at runtime, so checked exceptions pass through as-is.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
    throw ((T) (throwable));
  }
}
