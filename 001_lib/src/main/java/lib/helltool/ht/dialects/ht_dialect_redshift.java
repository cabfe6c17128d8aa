/*
 * Rebuilds a JRuby IR scope from the serialized bytes held in a string constant. main decodes it
 * into a fresh runtime and interprets it at once, while loadIR decodes it against the caller's
 * runtime under the caller's filename and returns it without running it.
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_redshift {
  /**
   * ISO-8859-1 turns each char into exactly one byte, so both decode calls must keep using that
   * charset.
   */
  private static final String script_ir =
    "" +
    "";

  public static void main(String[] args) {
    Ruby runtime = Ruby.newInstance();
    IRScope scope = null;
    try {
      scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/ht_dialect_redshift.rb");
    } catch(Throwable t) {
      // The throw exists only to satisfy flow analysis, since rethrow itself always throws the
      // original exception.
      throw rethrow(t);
    }
    runtime.runInterpreter(scope);
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    IRScope scope = null;
    try {
      scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch(Throwable t) {
      throw rethrow(t);
    }
    return scope;
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // At call sites T is inferred as RuntimeException, so the cast lets checked exceptions pass
    // unwrapped.
    throw (T) thrown;
  }
}
