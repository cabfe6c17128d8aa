/*
 * Decodes a serialized JRuby IR script held in a string into an IRScope. It then either runs it in
 * a new Ruby runtime from main, or hands it to a caller's runtime through loadIR, rethrowing any
 * failure unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class roles_controller {

  private static final String script_ir = new StringBuilder()
    .append("")
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char 0–255 to one byte, turning the string back into raw IR bytes.
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, "lib/looker/core/controllers/roles_controller.rb");
      ruby.runInterpreter(script);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      // The caller supplies the filename here, whereas main always passes a fixed .rb path.
      IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, filename);
      return script;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
