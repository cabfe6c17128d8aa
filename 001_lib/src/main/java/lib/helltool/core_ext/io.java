/*
 * Stores a Ruby script as serialized IR in a string constant. main decodes it into a new runtime
 * and interprets it. loadIR only decodes it into the caller's runtime under the given name.
 */
package lib.helltool.core_ext;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class io {
  /**
   * getBytes uses ISO-8859-1, which maps each char of this string to exactly one byte.
   */
  private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(
            IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/core_ext/io.rb"));
    } catch (Throwable t) {
      // The original throwable leaves main unwrapped, including getBytes's checked encoding
      // exception.
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
