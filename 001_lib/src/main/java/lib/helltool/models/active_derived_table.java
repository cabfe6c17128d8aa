/*
 * Rebuilds a JRuby IR scope from bytes held in a string constant, via
 * IRRuntimeHelpers.decodeScopeFromBytes. main decodes it into a new runtime and runs it; loadIR
 * decodes it for a caller's runtime without running it. Any failure is rethrown unchanged.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class active_derived_table {
  private final static String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string turns back into
      // the same bytes.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
          script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/active_derived_table.rb"));
    } catch (Throwable e) {
      // sneakyThrow never returns; the throw keyword only tells the compiler this path ends.
      throw sneakyThrow(e);
    }
  }

  /**
   * The caller supplies the runtime and the filename the decoded scope is labelled with.
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime,
          script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable without declaring it as checked.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
