package lib.helltool.configuration.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class command_line_option {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
  public static void main(String[] args) {
      try {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/configuration/contracts/command_line_option.rb"));
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

  public static IRScope loadIR(Ruby runtime, String filename) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
