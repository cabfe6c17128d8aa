/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a fresh runtime
 * (main) or returns it for a caller's runtime (loadIR), rethrowing any failure unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class csp_report {
  static private final String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      String classPath = "lib/helltool/models/csp_report.rb";
      // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string's chars become the
      // serialized bytes unchanged.
      IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), classPath);
      runtime.runInterpreter(staticScope);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static IRScope loadIR(Ruby runtime, String classPath) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), classPath);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable ex) throws T {
    // The cast to T is unchecked, so ex escapes with its own type; the RuntimeException return
    // type only lets callers write "throw rethrow(e)".
    throw (T)ex;
  }
}
