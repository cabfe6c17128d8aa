/*
 * Decodes a bundled JRuby IR script from ISO-8859-1 bytes, one byte per char, then either runs it
 * in a new runtime or returns the scope for a caller's runtime; failures escape unchecked.
 */
package lib.looker.core;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class api_version {

  // bundled IR source
  private static final String script_ir = new StringBuilder()

    .append("")

    .toString();



  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // The main path always reports the script under its fixed .rb name.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/api_version.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // decodes the bundled IR under the given file name
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so checked exceptions pass through undeclared.
    throw (T) thrown;
  }
}
