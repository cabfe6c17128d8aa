/*
 * Holds a Ruby script as serialized JRuby IR. main decodes it and interprets it in a newly created
 * runtime. loadIR only decodes it against a runtime the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170517133617_datagroup_trigger_check_at {
  private static final String scriptIr =
    "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // The one-byte-per-char ISO-8859-1 charset turns the constant back into the raw IR bytes
      // before decoding.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20170517133617_datagroup_trigger_check_at.rb"));
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // Returns the decoded scope without running it, so the caller decides when to execute it.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
