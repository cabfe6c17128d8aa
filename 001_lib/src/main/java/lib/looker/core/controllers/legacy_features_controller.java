/*
 * Decodes a serialized JRuby IR scope from a string and either runs it in a new Ruby runtime or
 * returns it to a caller that already has one. Both entry points rethrow any failure through
 * sneakyThrow, so checked exceptions pass through unwrapped.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class legacy_features_controller {
  /**
   * Held as a string, read back with ISO-8859-1, which maps each char from 0 to 255 to one byte of
   * the same value.
   */
  private static final String script_ir =
      new StringBuilder().append("").toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // The fixed script name is the file name given to the decoded scope.
      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(
              ruby,
              script_ir.getBytes("ISO-8859-1"),
              "lib/looker/core/controllers/legacy_features_controller.rb"));
    } catch (Throwable $t) {
      // sneakyThrow never returns normally; the throw keyword only lets the catch block end
      // without a return value.
      throw sneakyThrow($t);
    }
  }

  /**
   * Unlike main, this takes the caller's runtime and script name and returns the scope without
   * running it.
   */
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable $t) {
      throw sneakyThrow($t);
    }
  }

  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is erased, so no ClassCastException occurs and t leaves with its own runtime
    // type.
    throw (T) t;
  }
}
