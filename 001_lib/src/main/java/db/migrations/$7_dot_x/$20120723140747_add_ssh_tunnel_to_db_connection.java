/*
 * Decodes a JRuby IR scope stored in a string and either runs it in a new Ruby runtime or returns
 * it for a caller's runtime; both paths turn any failure into an unchecked throw.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120723140747_add_ssh_tunnel_to_db_connection {
  private static final String script_ir = new StringBuilder()
          .append("")
          .toString();

  public static void main(String[] args) {
      try {
        Ruby ruby = Ruby.newInstance();

        // ISO-8859-1 turns each char into exactly one byte, so the string's chars become the byte
        // stream one-to-one.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120723140747_add_ssh_tunnel_to_db_connection.rb"));
        
      } catch (java.lang.Throwable e) {
          throw sneakyThrow(e);
      }
  }

  /**
   * Unlike main, this uses the caller's runtime and script name and only decodes the scope without
   * running it.
   */
  public static org.jruby.ir.IRScope loadIR(Ruby ruby, String scriptName) {
      try {
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);

      } catch (java.lang.Throwable e) {
          throw sneakyThrow(e);
      }
  }
  
  // Rethrows any throwable unchecked, bypassing checked-exception declarations.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
  }

}
