/*
 * Turns a serialized JRuby IR script back into an IRScope. main builds a fresh runtime, decodes
 * the script under its own .rb path and interprets it, while loadIR only decodes it for a
 * caller-supplied runtime and filename.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_webhook_payload_mapper {
  private static final String script_ir =
    new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/data_webhook_payload_mapper.rb"));
    } catch (java.lang.Throwable t) {
      // Checked exceptions from decoding or running, such as UnsupportedEncodingException from
      // getBytes, leave main unwrapped and undeclared.
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (java.lang.Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
