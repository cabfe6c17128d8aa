/*
 * Turns the Latin-1 bytes of script_ir into a JRuby IRScope, which main interprets in a fresh
 * runtime and loadIR hands back to a caller-supplied runtime.
 */
package lib.helltool.query_manager.controllers.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class get_queries_request {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(final String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/contracts/get_queries_request.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The file argument names the decoded scope's file; the bytes decoded are always those of
   * script_ir, whatever file is passed.
   */
  public static IRScope loadIR(final Ruby ruby, final String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
