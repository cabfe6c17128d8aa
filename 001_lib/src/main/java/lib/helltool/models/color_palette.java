/*
 * Runs a Ruby script in a new JRuby runtime: main creates the runtime, loadIR decodes the embedded
 * string into an IR scope bound to it, and failures from either pass through rethrow unchanged.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class color_palette {
  private static final String script_ir = ""
    + "";

  public static void main(String[] args)
  {
    try {
      Ruby ruby_instance = Ruby.newInstance();
      ruby_instance.runInterpreter(loadIR(ruby_instance, "lib/helltool/models/color_palette.rb"));
    } catch (Throwable thrown) {
      // rethrow never returns; the throw only marks this path as ending for the compiler.
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
      // ISO-8859-1 maps each char below 256 to the byte of the same value, giving
      // decodeScopeFromBytes the string's exact bytes.
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, scriptName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
