/*
 * Decodes the embedded script IR through JRuby, either running it at once in a fresh runtime from
 * main or returning the scope to a caller's runtime from loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151103110433_create_sql_query {
  // Serialized IR of the Ruby script, stored as ISO-8859-1 text
  private static final String script_ir = new StringBuilder("")
.toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151103110433_create_sql_query.rb"));
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      // Each call decodes the same ISO-8859-1 bytes again, labelled with the caller's file name.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    } catch(Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchanged, without declaring checked exceptions
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so checked exceptions escape undeclared and unwrapped.
    throw (T) thrown;
  }
}
