/*
 * Decodes a JRuby IR scope held as a Latin-1 string and either runs it or hands it back. main
 * makes a new runtime and interprets the scope under a fixed .rb path. loadIR decodes into the
 * caller's runtime under the caller's name.
 */
package lib.helltool.configuration.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class embedded {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/configuration/contracts/embedded.rb"));
    } catch (Throwable throwable) {
      sneakyThrow(throwable);
    }
  }

  public static IRScope loadIR(Ruby ruby, String name) {
    try {
      // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable throwable) {
      // sneakyThrow always throws, so this throw only lets the branch end without a return value.
      throw sneakyThrow(throwable);
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
