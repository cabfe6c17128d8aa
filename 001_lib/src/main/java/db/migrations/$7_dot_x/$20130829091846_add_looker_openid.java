/*
 * Decodes serialized Ruby IR stored in a string and either runs it in a new JRuby runtime or
 * returns the scope for a caller's runtime; failures are rethrown unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20130829091846_add_looker_openid {
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the encoded
      // bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,scriptIr.getBytes("ISO-8859-1"),"db/migrations/7.x/20130829091846_add_looker_openid.rb"));
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby,scriptIr.getBytes("ISO-8859-1"),filename);
    } catch (Throwable t) {
      sneakyThrow(t);
    }
    // Unreachable, since sneakyThrow always throws; the return only satisfies the compiler.
    return null;
  }

  private static final String scriptIr =

"";

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
