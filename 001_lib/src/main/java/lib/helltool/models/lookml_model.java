/*
 * Runs a Ruby script in a new JRuby runtime by decoding its IR scope from the bytes of a string
 * constant. main interprets that scope, while loadIR only decodes it for a runtime and file name
 * the caller supplies.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml_model {
  private static final String script_ir = "";
public static void main(String[] args) {
  try {
    Ruby the_ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to exactly one byte, so the decoded bytes match the
      // string's chars one to one.
      the_ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(the_ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/lookml_model.rb"));
  } catch(Throwable the_throwable) {
    throw rethrow(the_throwable);
  }
}


  /**
   * Unlike main, this neither creates a runtime nor runs the scope.
   */
  public static IRScope loadIR(Ruby the_ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(the_ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable the_throwable) {
      throw rethrow(the_throwable);
    }
  }


// Rethrows any throwable unchecked, without wrapping it
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }
}
