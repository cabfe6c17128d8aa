package lib.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class provisioner {
  private static final String script_ir = ""
  ;
  public static void main(String[] args) { try {
    Ruby __ruby__ = Ruby.newInstance();
    __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/provisioner.rb"));
  } catch (Throwable t) { throw sneakyThrow(t); } }
  public static IRScope loadIR(Ruby __ruby__, String scopeName) { try {
    return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), scopeName);
  } catch (Throwable t) { throw sneakyThrow(t); } }
  // Rethrows any throwable unchanged without declaring checked exceptions
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
