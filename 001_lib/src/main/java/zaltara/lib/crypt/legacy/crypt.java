/*
 * Starts a JRuby runtime, decodes a serialized IR scope held in the embedded string, and runs that
 * scope in the JRuby interpreter; any decoding failure propagates unwrapped.
 */
package zaltara.lib.crypt.legacy;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class crypt {
    private static final String script_ir =
        "" +
        "";
  public static void main(String[] args) {
    Ruby runtime = Ruby.newInstance();
    IRScope scope = loadIR(runtime, "jvm-modules/lib/crypt/legacy/crypt.rb");
    runtime.runInterpreter(scope);
  }
  public static IRScope loadIR(Ruby runtime, String scope) {
    try {
      // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's characters
      // become the raw bytes unchanged.
      IRScope result = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scope);
      return result;
    } catch (Throwable t) {
      // sneakyThrow never returns normally; the throw keyword only lets this branch end without a
      // return value.
      throw sneakyThrow(t);
    }
  }
  // Rethrows any throwable unchanged without declaring checked exceptions.
  static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
