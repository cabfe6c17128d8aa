/*
 * Carries a Ruby IR scope encoded as a string; main decodes and interprets it in a freshly created
 * runtime, and loadIR decodes it against a caller's runtime with that caller's filename.
 */
package lib.helltool.cache;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class constants {
  private static final String script_ir =
    new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/cache/constants.rb"));
    } catch (Throwable t) {
      rethrowUnchecked(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    // Because T is erased, this cast is not checked at run time, so t leaves exactly as it came,
    // checked exceptions included.
    throw (T) t;
  }
}
