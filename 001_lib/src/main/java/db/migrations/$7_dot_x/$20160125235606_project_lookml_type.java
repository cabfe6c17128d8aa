/*
 * Decodes a stored Ruby IR scope from its ISO-8859-1 bytes and either runs it or returns it. main
 * starts a fresh runtime and interprets the scope under a fixed .rb path, while loadIR only
 * decodes it for a caller's runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160125235606_project_lookml_type {
  // Serialized IR of the Ruby script, decoded as ISO-8859-1 bytes.
  private static final String script_ir = "";

  public static void main(String[] args) {
    Ruby runtime = Ruby.newInstance();
    try {
      // getBytes with a named charset throws a checked exception, so the catch below sends any
      // failure through rethrow unchanged.
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          "db/migrations/7.x/20160125235606_project_lookml_type.rb"
        )
      );
    } catch (Throwable t) {
      // rethrow never returns normally; the throw here only tells the compiler that this path
      // ends.
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        runtime,
        script_ir.getBytes("ISO-8859-1"),
        filename
      );
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows the throwable unchanged, bypassing checked-exception rules.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
