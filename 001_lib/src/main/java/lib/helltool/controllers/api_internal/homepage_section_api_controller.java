/*
 * Decodes a serialized JRuby IR scope held in a string constant: main runs it in a new runtime,
 * while loadIR returns it for a caller's runtime, and both send failures through rethrow.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class homepage_section_api_controller {

  /**
   * ISO-8859-1 maps each char from 0 to 255 to one byte, so getBytes restores the stored bytes one
   * to one.
   */
  private static final String script_ir =
      new StringBuilder()
          .append("")
          .toString();

  public static void main(final String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/homepage_section_api_controller.rb"));
    } catch (Throwable thrown) {
      // rethrow never returns; the throw only lets the method end on this path.
      throw rethrow(thrown);
    }
  }

  /**
   * Unlike main, this does not run the scope and uses the caller's file name.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so checked exceptions escape unwrapped.
    throw (T) thrown;
  }
}
