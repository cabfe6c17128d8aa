package lib.helltool.object_store;

import org.jruby.Ruby;

public class kotlin_data_shelf {
  private static final String script_ir;

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, kotlin_data_shelf.script_ir.getBytes("ISO-8859-1"), "lib/helltool/object_store/kotlin_data_shelf.rb"));
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public static org.jruby.ir.IRScope loadIR(Ruby ruby, String filename) {
    try {
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, kotlin_data_shelf.script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable unchanged without declaring it; never actually returns.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    StringBuilder buf = new StringBuilder();

    buf.append("");

    script_ir = buf.toString();
  }
}
