/*
 * Rebuilds a serialized JRuby IR script into an executable scope, either running it in a fresh
 * runtime from main or returning it to a caller's runtime via loadIR.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class homepage_item_controller {
  private static final String script_ir = new StringBuilder().
    append("").
    toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 turns each char into exactly one byte, which keeps the serialized data intact.
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/homepage_item_controller.rb");
      ruby.runInterpreter(scope);
    }catch(Throwable t) {
      // The throw keyword lets the compiler see that the block ends here.
      throw sneakyThrow(t);
    }
  }
  
  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
    }catch(Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
