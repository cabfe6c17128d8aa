/*
 * Decodes a stored Ruby migration from an IR string. main runs it in its own new JRuby runtime
 * with a fixed script path, and loadIR gives the decoded IRScope to a caller's runtime under the
 * name the caller passes.
 */
package db.migrations.$21_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20210106104529_prod_pdt_metadata {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();

      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(
              ruby,
              script_ir.getBytes("ISO-8859-1"),
              "db/migrations/21.x/20210106104529_prod_pdt_metadata.rb"));
    } catch (Throwable undeclared$) {
      // Any Throwable, including checked ones, is passed on as it is rather than wrapped.
      throw rethrow$(undeclared$);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          scriptName
      );
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable without declaring checked exceptions
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // Because of erasure, the cast to T does no check at run time; callers use throw on the
    // declared return only to satisfy flow analysis.
    throw (T) thrown;
  }
}
