/*
 * Turns the IR stored in script_ir back into a JRuby scope. main interprets it in a fresh runtime
 * under a fixed .rb file name, and loadIR decodes it under any name into an existing runtime
 * without executing it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200224092734_git_release_mgmt_enabled {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200224092734_git_release_mgmt_enabled.rb"));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // The file name given here is the name the decoded scope is attributed to, instead of the
      // fixed path used in main.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  // Rethrows any throwable unchecked, without wrapping it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
};
