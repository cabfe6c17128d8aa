/*
 * Decodes a JRuby IR scope kept in a string field, either running it at once in a new runtime
 * through main or returning it to a caller's runtime through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170613161858_remove_apply_vis_default {
  private static final String script_ir = new StringBuilder()
  .append("")
  .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();

      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
        "db/migrations/7.x/20170613161858_remove_apply_vis_default.rb");

      ruby.runInterpreter(scope);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file_name) {
    try {
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
        file_name);

      return scope;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchecked, bypassing checked-exception declarations.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The cast to T is unchecked and erased, so no cast happens at run time and t, checked or
      // not, propagates as it is.
      throw (T)t;
  }
}
