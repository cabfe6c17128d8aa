/*
 * Decodes a serialized JRuby IR scope held as a string and runs or returns it: main creates a
 * fresh runtime and interprets the scope, while loadIR only decodes it for the caller's runtime
 * and filename; both pass any failure on through rethrow.
 */
package lib.helltool.ht;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_materialized_table {
  /**
   * Read with ISO-8859-1, so each char from 0 to 255 becomes one byte.
   */
  private static final String script_ir =
    "" +
    "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/ht_materialized_table.rb"));
    } catch (Throwable thrown) {
      // rethrow never returns normally, so this throw only gives the catch block a way to end.
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), filename);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
