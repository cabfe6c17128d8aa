/*
 * Runs a script in JRuby by decoding the IR scope stored in script_ir and handing it to a new
 * runtime's interpreter. loadIR does the decoding for any runtime and name, and main calls it
 * under its own fixed script name.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class _disable_typecast_on_assignment {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby r = Ruby.newInstance();
      String name = "lib/helltool/models/_disable_typecast_on_assignment.rb";
      IRScope scope = loadIR(r, name);
      r.runInterpreter(scope);
    } catch (Throwable e) {
      // Throwable is caught so main needs no throws clause; sneakyThrow sends it on unchanged.
      throw sneakyThrow(e);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (java.io.UnsupportedEncodingException e) {
      throw sneakyThrow(e);
    }
  }


  // Rethrows any throwable unchanged without declaring it as checked.
  @SuppressWarnings("unchecked")
  private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
    throw (T)cause;
  }
}
