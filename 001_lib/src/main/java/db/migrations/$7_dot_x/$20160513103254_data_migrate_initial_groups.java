/*
 * Rebuilds a JRuby IRScope from the serialized IR string, then either runs it at once in a new
 * Ruby runtime from main or hands it to the caller through loadIR; both paths rethrow any failure
 * unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160513103254_data_migrate_initial_groups {
  private static final String scriptIr = new StringBuilder()
                                        .append("")
                                        .toString();

  public static void main(String[] args) {
    try {Ruby ruby = Ruby.newInstance();
      // Reading the string as ISO-8859-1 gives one byte per char, so each char below 256 comes
      // back as the same byte value.
      ruby.runInterpreter(
                   IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20160513103254_data_migrate_initial_groups.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scope) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scope);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
