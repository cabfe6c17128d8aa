package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class db_dashboard_element {
  private static final String script_ir = new StringBuilder()
                      .append("")
                      .toString();
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance(); runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/db_dashboard_element.rb")); } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    
    }
  
  }
  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      IRScope scope = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name); return scope;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
