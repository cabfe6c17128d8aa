/*
 * Holds a Ruby script as serialized JRuby IR text and decodes it into an IRScope; main runs it in
 * a fresh runtime under a fixed script path, while loadIR hands the scope to the caller's runtime
 * under any name.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oidc_user_attribute_mapper {

  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value.
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, "lib/looker/core/mappers/oidc_user_attribute_mapper.rb");
      ruby.runInterpreter(script);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, scriptName);
      return script;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
