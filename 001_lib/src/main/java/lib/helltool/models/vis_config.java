/*
 * Runs or loads a Ruby script kept as serialized JRuby IR; the static block builds the text once
 * at class load, main interprets it in a fresh runtime, and loadIR returns the decoded scope for a
 * runtime the caller owns.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class vis_config {
  private static final String script_ir;

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/vis_config.rb"));
    } catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String desc) {
    try {
      // The caller's desc takes the place of the fixed .rb path that main passes as the file name.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), desc);
    } catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without having to declare it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }

  static {
    StringBuilder sb = new StringBuilder();
    sb.append("");
    script_ir = sb.toString();
  }
}
