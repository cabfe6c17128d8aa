/*
 * Rebuilds a JRuby IR scope from bytes held in a string: main decodes and runs it in a new
 * runtime, while loadIR decodes it into a caller's runtime under a chosen filename.
 */
package lib.helltool.converters;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_converter {
  /**
   * ISO-8859-1 maps each char to one byte, so chars must stay within 0–255.
   */
  private static final String script_ir ; static {
    StringBuilder b = new StringBuilder();
    b.append("");
    script_ir = b.toString();
  };
  public static void main(String[] args) {
    try {
      Ruby r = Ruby.newInstance();
      r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), "lib/helltool/converters/dashboard_converter.rb"));
    } catch (Throwable e) {
      // sneakyThrow never returns; this throw only tells the compiler the method ends here.
      throw sneakyThrow(e);
    }
  }

  public static IRScope loadIR(Ruby r, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
