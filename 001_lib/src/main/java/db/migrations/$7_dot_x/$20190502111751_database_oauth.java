/*
 * Decodes a stored JRuby IR scope from its string and either runs it in a new Ruby runtime or
 * returns it for a caller's runtime. Both paths rethrow any failure unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190502111751_database_oauth {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // Unlike loadIR, this passes a fixed script path rather than a caller-supplied one.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190502111751_database_oauth.rb"));
    } catch (Throwable _t) {
      throw sneakyRethrow(_t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // ISO-8859-1 maps each char 0–255 to one byte, so the string converts back to bytes
      // unchanged.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable _t) {
      throw sneakyRethrow(_t);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable _t) throws T {
    // The cast is unchecked and T is inferred at call sites, so no checked exception is declared;
    // the return type lets callers write throw.
    throw (T)_t;
  }
}
