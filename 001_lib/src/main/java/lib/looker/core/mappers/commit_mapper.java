/*
 * Runs a Ruby script held as serialized JRuby IR: main interprets it in a fresh runtime under its
 * .rb path, and loadIR decodes it into a scope for a runtime the caller passes in; any failure
 * leaves unchecked through rethrow.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class commit_mapper {
  /**
   * Turned back into bytes as ISO-8859-1, which maps each char from 0 to 255 to one byte of the
   * same value.
   */
  private static final String script_ir =
      new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby __runtime = Ruby.newInstance();
      __runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/commit_mapper.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby __runtime, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(__runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable without the compiler requiring it to be declared.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

}
