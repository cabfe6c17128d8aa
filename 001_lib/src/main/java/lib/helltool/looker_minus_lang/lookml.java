/*
 * Decodes the serialized JRuby IR held in script_ir into a scope, then either runs it in a new
 * runtime or returns it for a caller's runtime. Both paths decode the same bytes and rethrow any
 * failure unchecked.
 */
package lib.helltool.looker_minus_lang;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml {
    /**
     * ISO-8859-1 maps each char to one byte, so getBytes hands the decoder the raw bytes.
     */
    private static final String script_ir =
      new StringBuilder()
      .append("")
      .toString();
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/looker-lang/lookml.rb"));
    } catch (Throwable t) { throw sneakyThrow(t); }
  }
  /**
   * Unlike main, the caller supplies the runtime and the file name, and nothing is run here.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) { throw sneakyThrow(t); }
  }
  // Rethrows any throwable without wrapping it or declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
