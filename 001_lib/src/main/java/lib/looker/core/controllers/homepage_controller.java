/*
 * Turns a string of serialized JRuby IR back into a scope and either runs it in a new runtime or
 * returns it for a caller's runtime; both paths rethrow any failure unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class homepage_controller {
  private static final String script_ir = (
    ""
    );

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string turns back into
      // its stored bytes.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/homepage_controller.rb"));
    } catch(Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Unlike main, this returns the scope without running it, labelled with the caller's path.
   */
  public static IRScope loadIR(Ruby runtime, String classPath) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), classPath);
    } catch(Throwable ex) {
      throw sneakyThrow(ex);
    }
}


  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
    throw (T) ex;
  }
}
