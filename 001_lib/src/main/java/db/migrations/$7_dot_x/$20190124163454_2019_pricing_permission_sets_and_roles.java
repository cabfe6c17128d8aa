/*
 * Runs a Ruby script stored as serialized JRuby IR in a new Ruby runtime, or decodes it into a
 * scope for a runtime the caller supplies. Both paths decode the same bytes and let failures
 * escape unwrapped through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190124163454_2019_pricing_permission_sets_and_roles {
  private static final String script_ir = "";
  public static void main(String[] args) {
    try {
      Ruby __ruby__ = Ruby.newInstance();
      // ISO-8859-1 maps each char to a single byte, so the string turns back into the stored bytes
      // unchanged.
      __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__,script_ir.getBytes("ISO-8859-1"),"db/migrations/7.x/20190124163454_2019_pricing_permission_sets_and_roles.rb"));
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
  /**
   * Decodes but does not run; fileName labels the returned scope.
   */
  public static IRScope loadIR(Ruby __ruby__,String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__,script_ir.getBytes("ISO-8859-1"),fileName);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
