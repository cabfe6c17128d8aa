package lib.helltool.utils;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class excel_formatter {
  private static final String script_ir = ""
    ;
  public static void main(String[] args) {
    try {
      Ruby __ruby__ = Ruby.newInstance();
      __ruby__.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(
              __ruby__, 
              script_ir.getBytes(java.nio.charset.Charset.forName("ISO-8859-1")),"lib/helltool/utils/excel_formatter.rb"
          )
      );
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby __ruby__, String className) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          __ruby__, 
          script_ir.getBytes(java.nio.charset.Charset.forName("ISO-8859-1")),className
      );
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
