package lib.helltool.tracking;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class buffered_event_log {
  // Serialized IR of the compiled Ruby script, stored as ISO-8859-1 text.
  private static final String script_ir =
      "" + "";

  public static void main(String[] ARGV) {
    final Ruby ruby = Ruby.newInstance();
    try {
      final IRScope scope =
          IRRuntimeHelpers.decodeScopeFromBytes(
              ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/tracking/buffered_event_log.rb");
      ruby.runInterpreter(scope);
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      sneakyThrow(t);
      return null;
    }
  }

  // Rethrows any throwable without declaring it as a checked exception.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
