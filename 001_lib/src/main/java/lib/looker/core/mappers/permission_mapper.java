/*
 * Keeps a serialized JRuby IR scope in a string and rebuilds it as an IRScope, either running it
 * in a new runtime or returning it to the caller.
 */
package lib.looker.core.mappers;

import java.nio.charset.StandardCharsets;
import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class permission_mapper {
  private static final String script_ir =
      "";

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
            ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/permission_mapper.rb"));
  }

  public static IRScope loadIR(Ruby ruby, String file_name) {
    // ISO-8859-1 turns each char into exactly one byte, so the string yields its bytes unchanged.
    return IRRuntimeHelpers.decodeScopeFromBytes(
        ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), file_name);
  }
}
