/*
 * Holds a Ruby script compiled to JRuby IR. It either runs the script in a fresh runtime from the
 * command line or passes the decoded scope to a caller's runtime through loadIR. Both paths decode
 * the same string, and any failure is rethrown unchanged.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150413170610_nested_spaces {
    /**
     * Decoded as ISO-8859-1 so that each char becomes exactly one byte of the serialized IR.
     */
    private static final String script_ir =
        new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] mainArgs) {
        try {
            Ruby runtime = Ruby.newInstance();
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "db/migrations/7.x/20150413170610_nested_spaces.rb");
            runtime.runInterpreter(script);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

  public static IRScope loadIR(Ruby runtime, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), file);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
