/*
 * Decodes a JRuby IR script kept as a string into an IRScope; main runs it in a fresh Ruby
 * runtime, and loadIR returns it for a caller's runtime and name without running it.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class mobile_settings_mapper {
  private static final String scriptIr = new StringBuilder()
    .append("") 
    .toString();
  public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char from 0 to 255 to one byte, so the stored bytes come back intact.
      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/mobile_settings_mapper.rb"));
        } catch (Throwable t) {
          throw rethrow(t);
    }
    }

  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Throws any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
