/*
 * Decodes a serialized JRuby IR scope stored as a string, either running it in a fresh Ruby
 * runtime from main or returning it to a caller's runtime through loadIR.
 */
package lib.looker.core.mappers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ldap_user_attribute_mapper {

  /**
   * ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string can hold the raw
   * IR bytes.
   */
  private final static String script_ir = new StringBuilder()
    .append("")
    .toString();
    
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(
              StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/ldap_user_attribute_mapper.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * The caller supplies the runtime and the file name given to the decoder.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(
              StandardCharsets.ISO_8859_1), fileName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so checked exceptions escape undeclared, and the return type
    // only lets callers write throw.
    throw (T) thrown;
  }
}
