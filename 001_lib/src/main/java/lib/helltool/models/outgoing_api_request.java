/*
 * Decodes a stored serialized JRuby IR string into a Ruby scope, and either runs it in a new
 * runtime (main) or returns it for a caller's runtime (loadIR).
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class outgoing_api_request {
  private static final String script_ir =
     String.valueOf("") +

"";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars pass to the decoder
      // as raw bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/outgoing_api_request.rb"));
    } catch(Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // The caller's fileName labels the scope, in place of the fixed path that main passes.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T)throwable;
  }

}
