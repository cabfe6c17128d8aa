/*
 * Runs a Ruby script whose JRuby IR is embedded as text: main builds a fresh runtime, decodes the
 * IR and interprets it, while loadIR decodes the same IR into a caller-supplied runtime under a
 * chosen scope name.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_action_request {
  // Serialized JRuby IR of the compiled script, stored as ISO-8859-1 text
  private static final String script_ir = "" +
""
;
  
  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the stored text turns back into the
      // original IR bytes.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/data_action_request.rb"));
    } catch (Throwable e) {
      // sneakyThrow never returns; the throw only tells the compiler that this path ends here.
      throw sneakyThrow(e);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String scopeName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // Rethrows any throwable unchanged without declaring checked exceptions
  @SuppressWarnings("unchecked")
  private static <T extends Throwable>RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
