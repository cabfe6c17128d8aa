/*
 * Decodes a serialized JRuby IR scope held in a string constant, running it in a fresh runtime
 * from main or returning it for a caller's runtime via loadIR; any failure is rethrown unchecked.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_derived_table {
  private static final String script_ir =
    ""
    + "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back as the
      // original bytes.
      ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          "lib/helltool/ht/ht_derived_table.rb"));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * The name is passed to the decoder as the scope's file name, as main does with the .rb path.
   */
  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  // Rethrows any throwable unchanged, bypassing checked-exception declarations.
  private static <T extends Throwable> RuntimeException rethrow(Throwable succ) throws T {
    throw (T)succ;
  }
}
