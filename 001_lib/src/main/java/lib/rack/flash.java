/*
 * Stores a Ruby script's serialized IR as a string and decodes it into a JRuby scope, either
 * running it in a new runtime from main or returning it to a caller-supplied runtime under a
 * chosen file name.
 */
package lib.rack;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class flash {
  // Serialized IR of lib/rack/flash.rb, one char per byte (ISO-8859-1)
  private static final String script_ir = new StringBuilder()
.append("")
.toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // Uses the fixed name lib/rack/flash.rb, whereas loadIR takes the name from its caller.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/rack/flash.rb"));
    } catch (Throwable e) {
      // Any failure, including getBytes's checked encoding exception, is rethrown unwrapped.
      throw sneakyThrow(e);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // Rethrows any throwable unchanged without declaring checked exceptions
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }

}
