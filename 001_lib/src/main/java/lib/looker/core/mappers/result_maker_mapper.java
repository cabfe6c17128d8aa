/*
 * Decodes a serialized Ruby IR scope held in a string constant, then either runs it in a fresh
 * JRuby runtime (main) or returns the decoded scope for a caller's runtime (loadIR), rethrowing
 * any failure unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/** A wrapper class that can load compiled Ruby IR. */
public class result_maker_mapper {
  /**
   * Read as ISO-8859-1 bytes, so each char becomes exactly one byte.
   */
  private static final String script_ir =
    "";

  public static void main(String[] args) {
    try {
      var context = Ruby.newInstance();
      var scope =
        IRRuntimeHelpers.decodeScopeFromBytes(
          context,
          script_ir
        .getBytes("ISO-8859-1"),
          "lib/looker/core/mappers/result_maker_mapper.rb"
        );
      context.runInterpreter(scope);
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public static IRScope loadIR(Ruby rubyContext, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          rubyContext,
          script_ir.getBytes("ISO-8859-1"),
          filename
      );
    } catch (Throwable error) {
      // rethrow never returns; the throw keyword lets the method end without a return value.
      throw rethrow(error);
    }
  }

  /** Rethrows any throwable, checked or not, without wrapping it. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so checked exceptions escape undeclared.
    throw (T) thrown;
  }

}
