/*
 * Decodes a serialized JRuby IR scope stored in a string constant, whose characters are read as
 * ISO-8859-1 bytes; main runs that scope in a fresh runtime, while loadIR decodes it into a
 * caller's runtime under the given filename.
 */
package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_netezza
{
  private static final String script_ir =
"" +
"";

  public static void main(String[] args)
  {
    try
    {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/ht_dialect_netezza.rb"));
    } catch (Throwable t) {
      // Writing throw lets the compiler treat this path as ending, although rethrow itself never
      // returns.
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename)
  {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
  {
    // The cast to T is erased, so checked throwables pass through main and loadIR without being
    // declared.
    throw (T) ex;
  }
}
