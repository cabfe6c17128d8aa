/*
 * Decodes a serialized JRuby IR script held in a string constant, and either runs it in a new Ruby
 * runtime (main) or hands the decoded scope to a caller's runtime (loadIR).
 */
package lib.helltool.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dr_backup_controller {
  private static final String script_ir = "" +
  "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, keeping the serialized bytes intact.
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        bytes,
        "lib/helltool/controllers/dr_backup_controller.rb"
      );
      ruby.runInterpreter(script);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Decodes without running, under the caller's filename.
   */
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      return IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        bytes,
        filename
      );
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The erased cast lets any throwable escape unchanged.
    throw (T) thrown;
  }
}
