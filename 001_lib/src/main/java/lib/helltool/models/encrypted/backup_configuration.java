/*
 * Embeds serialized JRuby IR for a Ruby script and gives it to the JRuby runtime. The main method
 * runs it in a new interpreter, while loadIR returns the decoded scope for a runtime the caller
 * supplies. Both paths decode the same string as ISO-8859-1 bytes and pass any failure on
 * unchanged through rethrow$.
 */
package lib.helltool.models.encrypted;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class backup_configuration {
  /**
   * The IR is stored as one char per byte, and ISO-8859-1 maps each char below 256 back to that
   * byte.
   */
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    final Ruby runtime = Ruby.newInstance();
    try {
      runtime.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                                                script_ir.getBytes("ISO-8859-1"),
                                                "lib/helltool/models/encrypted/backup_configuration.rb"));
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  /**
   * Unlike main, this takes the filename from the caller and returns the scope without running it.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                                                   script_ir.getBytes("ISO-8859-1"),
                                                   filename);
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
