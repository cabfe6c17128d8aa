package lib.helltool.core_ext;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class string {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      Ruby rt = Ruby.newInstance();
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope ir = IRRuntimeHelpers.decodeScopeFromBytes(rt, bytes, "lib/helltool/core_ext/string.rb");
      rt.runInterpreter(ir);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby rt, String filename) {
    try {
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      return IRRuntimeHelpers.decodeScopeFromBytes(rt, bytes, filename);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
