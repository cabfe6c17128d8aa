/*
 * Decodes a serialized JRuby IR scope held in a string. `main` runs it in a new Ruby runtime, and
 * `loadIR` returns it for a caller's runtime. Both methods read the same string and rethrow any
 * failure unchecked.
 */
package lib.helltool.query_manager.workers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class abandoned_query_detector {
    /**
     * Both decoders encode this as ISO-8859-1, which maps each char from 0 to 255 to exactly one
     * byte.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        script_ir.getBytes("ISO-8859-1"), 
        "lib/helltool/query_manager/workers/abandoned_query_detector.rb"
        ));
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        runtime,
        script_ir.getBytes("ISO-8859-1"), 
        filename
        );
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
  // Rethrows any throwable unchecked, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
