/*
 * Carries one Ruby migration script as serialized JRuby IR. main interprets it under a fixed .rb
 * path in a new runtime, and loadIR returns the decoded IRScope for a caller-chosen runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140812143719_dashboard_element_type {
  private static final String scriptIr =
    ""
    + "";
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // The path given here is the file name the decoded scope reports, which is separate from
      // this Java class's own location.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20140812143719_dashboard_element_type.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String encodedFileName) {
    try {
      // Any decoding failure, checked ones included, leaves through rethrow unwrapped.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), encodedFileName);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
