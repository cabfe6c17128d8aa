/*
 * Holds a serialized JRuby IR script as a string and decodes it into a runnable scope, either
 * executing it in a fresh Ruby runtime from main or handing the scope to a caller through loadIR.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class projects_api_controller {

  /**
   * Read back with ISO-8859-1, which maps each char to one byte, so the string carries the IR
   * bytes unchanged.
   */
  private static final String script_ir = new StringBuilder()
    .append("")
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // Decodes the bytes under the .rb path and interprets the scope in the new runtime.
      ruby
        .runInterpreter(
          IRRuntimeHelpers
            .decodeScopeFromBytes(
              ruby,
              script_ir.getBytes("ISO-8859-1"),
              "lib/helltool/controllers/api_internal/projects_api_controller.rb"
            )
        );
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * The caller supplies the runtime and file name, and each call decodes the bytes again.
   */
  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return
        IRRuntimeHelpers
          .decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  // Rethrows any throwable unchanged without having to declare checked exceptions.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
