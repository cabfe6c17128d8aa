package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class imported_project_mapper {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  // The main method as entry point
  public static void main(String[] args) {
    try {
      // create a new Ruby runtime
      Ruby ruby = Ruby.newInstance();
      IRScope scope;

      // decode the serialized IR bytes into a scope and run it
      String path = "lib/looker/core/mappers/imported_project_mapper.rb";
      scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), path);
      ruby.runInterpreter(scope);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      // decode the serialized IR bytes into a scope
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
