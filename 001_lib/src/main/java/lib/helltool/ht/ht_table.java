/*
 * Decodes serialized JRuby IR held in a string into an IRScope. main runs it in a fresh runtime,
 * while loadIR returns it for a runtime the caller supplies. Both encode the string as ISO-8859-1
 * so each char becomes one byte, and both pass failures through rethrow.
 */
package lib.helltool.ht;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

//============= CLASS ht_table ==============
public class ht_table {
  /**
   * Each char stands for one byte of the serialized IR.
   */
  static private final String script_ir =
      new StringBuilder("")
.toString();

  //--- main() ---
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/ht_table.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable thrown) {
      // rethrow throws before returning, so this throw only lets Java's flow rules treat the path
      // as ending.
      throw rethrow(thrown);
    }
  }

  //--- loadIR() ---
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      // Only decodes. Running the scope is left to the caller's runtime.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), filename);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is erased, so this cast is never checked at run time.
    throw (T) thrown;
  }
}
