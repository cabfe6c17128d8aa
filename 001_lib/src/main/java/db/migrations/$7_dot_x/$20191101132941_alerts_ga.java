/*
 * Decodes the IR script in script_ir for a JRuby runtime, either executing it in a new interpreter
 * from main or returning the IRScope from loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20191101132941_alerts_ga {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
        // Each call to main builds its own runtime rather than reusing one.
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20191101132941_alerts_ga.rb"));
    } catch (Throwable t) {
        throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String name) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
        throw rethrow(t);
    }
  }

  private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The unchecked cast lets a checked exception pass without wrapping.
      throw (T) t;
  }
}
