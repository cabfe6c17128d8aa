/*
 * Holds a Ruby script as serialized JRuby IR and either runs it in a new runtime or decodes its
 * scope for a caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class alert_sync_history {
  private static final String script_ir = new StringBuilder("")
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the encoded IR reaches the decoder unchanged.
      runtime.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/alert_sync_history.rb"));
    } catch (Throwable e) {
      sneakyThrow(e);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptFileName) {
    try {
      // Unlike main, the caller picks the file name recorded in the scope.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptFileName);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable unchecked; the return type only lets callers write "throw".
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable t ) throws T {
    throw (T) t;
  }
}
