/*
 * Decodes serialized JRuby IR kept in a string constant and either runs it in a fresh runtime or
 * returns the scope for the caller's runtime; both paths turn any failure into an unchecked
 * rethrow.
 */
package lib.helltool.ht.ht_field_date;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date {
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string carries raw
      // bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, IR_FILE.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/ht_field_date/ht_field_date.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby runtime, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, IR_FILE.getBytes(StandardCharsets.ISO_8859_1), file);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so no ClassCastException arises here.
    throw (T) thrown;
  }
  private static final String IR_FILE = "" +
      "";
}
