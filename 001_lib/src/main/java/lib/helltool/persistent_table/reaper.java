package lib.helltool.persistent_table;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// wrapper for lib/helltool/persistent_table/reaper.rb
public class reaper {
  private static final String script_ir =
    "";
  public static void main(final String[] args) {
    try {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
            script_ir.getBytes("ISO-8859-1"), "lib/helltool/persistent_table/reaper.rb"));
    } catch (Throwable t) {
      throwException(t);
    }
  }
  public static IRScope loadIR(Ruby runtime, String source) {
    IRScope scope = null;
    try {
        scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime,
            script_ir.getBytes("ISO-8859-1"), source);
    } catch (Throwable t) {
      throwException(t);
    }
    return scope;
  }
  private static <T extends Throwable> RuntimeException throwException(Throwable t) throws T {
    throw (T)t;
  }
}
