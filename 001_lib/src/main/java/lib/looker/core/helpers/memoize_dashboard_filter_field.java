/*
 * Holds a serialized JRuby IR script as a string and decodes it into an IRScope: loadIR returns
 * that scope under a script name the caller supplies, while main builds a fresh runtime and
 * interprets it under a fixed .rb path.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class memoize_dashboard_filter_field {
  private static final String scriptIr = new StringBuilder()

      .append("")

      .toString();

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      // ISO-8859-1 maps each char from 0 to 255 onto exactly one byte, so the string gives back
      // the serialized bytes unchanged for the decoder.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @SuppressWarnings({"unchecked"})
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Main method
   */
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(ruby,
              scriptIr.getBytes("ISO-8859-1"),
              "lib/looker/core/helpers/memoize_dashboard_filter_field.rb"));
    } catch (java.lang.Throwable t) {
      throw sneakyThrow(t);
    }
  }
}
