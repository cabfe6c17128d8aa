package lib.helltool.controllers.admin;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class internal_help_resources_controller {
  private static final String script_ir = "";
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/admin/internal_help_resources_controller.rb"));
    }
    catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scopeFile) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeFile);
    }
    catch (Throwable t) {
      sneakyThrow(t);
      return null;
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> void sneakyThrow(Throwable ex) throws T {
    throw (T)ex;
  }
}
