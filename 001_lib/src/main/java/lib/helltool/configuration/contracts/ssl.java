package lib.helltool.configuration.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ssl {

                public static void main(String[] args) {
                    try {
                        Ruby runtime = Ruby.newInstance();
                        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/configuration/contracts/ssl.rb"));
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }

                public static IRScope loadIR(Ruby runtime, String filename) {
                  try {
                    return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
                  } catch (Throwable undeclared) {
                    throw rethrow(undeclared);
                  }
                }

                // Rethrows any throwable, checked or not, without wrapping it.
                @SuppressWarnings("unchecked")
                private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                  throw (T) thrown;
                }
            
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
}
