/*
 * Decodes a Ruby script's interpreter scope from the bytes of a stored string: main decodes it
 * into a new runtime and runs it, while loadIR decodes it into a caller's runtime under a
 * caller-given file name and returns it without running it.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_helpers {
  private static final String script_ir = new StringBuilder()
 .append("")
.toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each character below 256 into exactly one byte, so the string's
      // characters become the scope bytes one for one.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/project_helpers.rb"));
    } catch (Throwable t) {
      // rethrow passes any failure, checked or not, out of main unwrapped.
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /** Rethrows any throwable unchecked, without wrapping it. */
  @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T { throw (T)exception; }
}
