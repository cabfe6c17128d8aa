/*
 * Decodes the serialized JRuby IR in script_ir into a scope for a Ruby migration script, and
 * either runs it in a new runtime or returns it to a caller.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20181218103137_store_homepage_item_section_order_as_array {

  private static final String script_ir =
"" +
"";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char into exactly one byte, so the string yields its bytes
      // unchanged.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20181218103137_store_homepage_item_section_order_as_array.rb"));
    } catch (Throwable t) {
      // rethrow never returns; the throw only satisfies the compiler.
      throw rethrow(t);
    }
  }

  /**
   * Lets the caller supply the runtime and source name, and leaves running the scope to the
   * caller.
   */
  public static IRScope loadIR(Ruby ruby, String source_file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), source_file);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
      throw (T) throwable;
    }
}
