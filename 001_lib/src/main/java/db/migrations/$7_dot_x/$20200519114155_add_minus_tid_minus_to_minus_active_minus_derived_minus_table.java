/*
 * Stores another migration's serialized IR, which loadIR decodes on request and main decodes and
 * runs in a new runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200519114155_add_minus_tid_minus_to_minus_active_minus_derived_minus_table {

  private static final String script_ir = ""
      + "";

  public static void main(String[] args) {

    try {
      Ruby ruby = Ruby.newInstance();
      // The path becomes the file name attached to the decoded scope, so it shows in what the
      // runtime reports for this script.
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200519114155_add-tid-to-active-derived-table.rb");
      ruby.runInterpreter(script);
    } catch (Throwable e) {
      throw rethrow(e);
    }

  }

  public static IRScope loadIR(Ruby ruby, String name) {

    // Any decoding failure, checked ones included, leaves through rethrow exactly as thrown, so
    // callers see the original exception type.
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
