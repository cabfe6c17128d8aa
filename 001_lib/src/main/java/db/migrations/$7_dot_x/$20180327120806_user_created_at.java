/*
 * Decodes a JRuby IR scope from a string constant, then either runs it in a fresh runtime (main)
 * or returns it for a caller's runtime (loadIR); any throwable is rethrown unwrapped.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20180327120806_user_created_at {
  /**
   * Serialized IR; ISO-8859-1 turns each char into exactly one byte.
   */
  private static final String script_ir = 
      ""
    ;

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20180327120806_user_created_at.rb"));
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
     return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable t) { throw sneakyThrow(t); }
  }
  // Rethrows any throwable without having to declare it
  @SuppressWarnings({"unchecked", "unused"})
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable _t) throws T { 
    // The cast to T is erased, so the original throwable propagates without wrapping or a throws
    // clause.
    throw (T)_t;
  }
}
