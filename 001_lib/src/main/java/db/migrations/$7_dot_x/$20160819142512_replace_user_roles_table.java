/*
 * Runs a JRuby migration script held as serialized IR. main decodes it under a fixed script path
 * and interprets it in a fresh runtime, while loadIR decodes it under a caller-given name for a
 * runtime it is handed.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160819142512_replace_user_roles_table {
    /**
     * Encoded with ISO-8859-1 so each char maps to exactly one byte.
     */
    private static final String script_ir =
      "" +
      "";

    public static void main(String[] args) {
      try {
        Ruby r = Ruby.newInstance();
        r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160819142512_replace_user_roles_table.rb"));
      } catch (Throwable t) {
        // The call always throws; the throw only satisfies the compiler.
        throw rethrow(t);
      }
    }

    public static IRScope loadIR(Ruby r, String name) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), name);
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // The erased cast lets checked throwables escape undeclared.
      throw (T)t;
    }
}
