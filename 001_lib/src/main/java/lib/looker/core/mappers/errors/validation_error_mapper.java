/*
 * Turns the serialized IR in script_ir back into a JRuby IRScope. main runs that scope in a
 * runtime it creates, while loadIR decodes it for a runtime and name that the caller gives. Any
 * failure on either path is rethrown unchanged.
 */
package lib.looker.core.mappers.errors;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class validation_error_mapper {
  private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
  public static void main(String[] args) {
    try {
    Ruby runtime = org.jruby.Ruby.newInstance();
    runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/errors/validation_error_mapper.rb"));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  public static IRScope loadIR(Ruby runtime, String name) {
    try {
    // The caller's name goes in as the file name argument, where main always passes the fixed .rb
    // path.
    return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  // Rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
