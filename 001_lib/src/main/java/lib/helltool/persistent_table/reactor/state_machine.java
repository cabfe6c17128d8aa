/*
 * Decodes a JRuby IR scope stored in a string, either running it in a fresh runtime from main or
 * handing it back to a caller through loadIR. Both paths read the string as ISO-8859-1 bytes and
 * let checked exceptions through unchecked.
 */
package lib.helltool.persistent_table.reactor;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// JRuby compiled script
//
// Source File: lib/helltool/persistent_table/reactor/state_machine.rb
public class state_machine {

  /**
   * ISO-8859-1 maps each char to one byte, so the string carries the serialized scope byte for
   * byte.
   */
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();


  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
    // The scope is labelled with this script's own path and then interpreted in the new runtime.
    ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes("ISO-8859-1"),
            "lib/helltool/persistent_table/reactor/state_machine.rb"
        )
    );
    } catch (Throwable t) { sneakyThrow(t); }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // Uses the caller's runtime and file name rather than creating a runtime.
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          file
      );
    } catch (Throwable t) {
      // The throw makes the compiler see this branch end, since sneakyThrow never returns.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
