/*
 * Decodes a serialized interpreter scope kept in a string into a JRuby IRScope, either running it
 * at once in a fresh runtime from main or handing it to a caller's runtime through loadIR. Both
 * paths encode the string as ISO-8859-1 bytes and send any failure through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20131126232816_cdt_regen_table { 
	
	
  private static final String script_ir = new StringBuilder()
	 .append("")
	 .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20131126232816_cdt_regen_table.rb"));
    } catch (Throwable undeclared$) {
      // rethrow$ always throws, so this throw never runs; it only lets the compiler treat the
      // catch branch as ending the method.
      throw rethrow$(undeclared$);
    }
  }
  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /* rethrows any throwable, checked ones included, without declaring it */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
