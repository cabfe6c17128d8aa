package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class monitoring {
  private static final String script_ir = ""
;public static void main(String[] args) {try {Ruby $inst=Ruby.newInstance();$inst.runInterpreter(
IRRuntimeHelpers.decodeScopeFromBytes($inst,script_ir.getBytes("ISO-8859-1"),"jvm-modules/lib/wrappers/monitoring.rb"));} catch (Throwable undeclared$) {throw rethrow$(undeclared$);}}
public static IRScope loadIR(Ruby $inst,String file) {try {return IRRuntimeHelpers.decodeScopeFromBytes($inst,script_ir.getBytes("ISO-8859-1"),file);} catch (Throwable undeclared$) {throw rethrow$(undeclared$);}}
// Rethrows any throwable without declaring it as a checked exception.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {throw (T) thrown;}
}
