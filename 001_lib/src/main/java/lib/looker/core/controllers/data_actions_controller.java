/*
 * Stores a serialized JRuby IR scope as a string and rebuilds an executable scope from it: main
 * decodes it in a new runtime and interprets it, while loadIR decodes it for a caller's runtime.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_actions_controller {
  private static final String script_ir = new StringBuilder().append("").toString();
  public static void main(String[] args) {
    try {
    Ruby ruby = Ruby.newInstance();
    // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string gives back its exact
    // bytes.
    IRScope s = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/data_actions_controller.rb");
    ruby.runInterpreter(s);
    } catch (Throwable e) { throw sneakyThrow(e); }
  }
  /**
   * Only decodes; running the returned scope is left to the caller.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
  } catch (Throwable e) { throw sneakyThrow(e); }

}
  // Rethrows any throwable unchanged without declaring it, via an unchecked generic cast.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T { throw (T)x; }
}
