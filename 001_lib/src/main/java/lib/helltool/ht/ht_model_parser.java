/*
 * Runs or loads a Ruby script held as serialized JRuby IR in a string constant. main interprets it
 * in a new runtime, and loadIR decodes it for a caller's runtime and filename.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_model_parser {
  /**
   * Read as ISO-8859-1, so each char gives one IR byte.
   */
  static private final String script_ir =
    "" + 
    "" + 
    "";
  
  public static void main(String[] args) {
    try {
      Ruby runtime = org.jruby.Ruby.newInstance();
      runtime.runInterpreter(
        org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          "lib/helltool/ht/ht_model_parser.rb"
        )
      );
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
        runtime,
        script_ir.getBytes("ISO-8859-1"),
        filename
      );
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged, bypassing checked-exception declarations.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The RuntimeException return type lets callers write throw rethrow(t) to end a method.
    throw (T) thrown;
  }
}
