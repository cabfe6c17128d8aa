/*
 * Decodes a JRuby IR scope from the bytes of a stored string, then either runs it in a new runtime
 * from main or returns it to a caller through loadIR.
 */
package lib.helltool.controllers.admin.authentication;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class totp_controller {
  private static final String script_ir =
      new StringBuilder().append("").toString();

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();

    try {
      // ISO-8859-1 turns each char into one byte, so the stored IR bytes reach the decoder as they
      // are.
      IRScope scope =
          IRRuntimeHelpers.decodeScopeFromBytes(
              ruby,
              script_ir.getBytes("ISO-8859-1"),
              "lib/helltool/controllers/admin/authentication/totp_controller.rb");
      ruby.runInterpreter(scope);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
