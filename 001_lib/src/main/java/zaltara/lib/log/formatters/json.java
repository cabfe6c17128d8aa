package zaltara.lib.log.formatters;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/** AOT script class for {@code jvm-modules/lib/log/formatters/json.rb}. */
public class json {
  /** Ahead-of-time IRScope data shared by {@link #main} and {@link #loadIR}. */
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  /** Runs the script body immediately using a fresh JRuby runtime. */
  public static void main(String[] args) {
    Ruby runtime = Ruby.newInstance();
    IRScope irScope = loadIR(runtime, "jvm-modules/lib/log/formatters/json.rb");
    runtime.runInterpreter(irScope);
  }

  /** Loads the precompiled script body as an IRScope. */
  public static IRScope loadIR(Ruby runtime, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
