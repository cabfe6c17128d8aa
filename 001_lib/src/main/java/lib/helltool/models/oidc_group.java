/*
 * Holds a Ruby script as serialized JRuby IR. main decodes it in a new runtime and interprets it,
 * and loadIR only decodes it.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_group {
  private static final String script_ir = new StringBuilder()
    .append("").toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/oidc_group.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Returns the decoded scope without running it, so the caller chooses the runtime and when to
   * execute. The filename names the decoded scope in place of main's fixed path.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
