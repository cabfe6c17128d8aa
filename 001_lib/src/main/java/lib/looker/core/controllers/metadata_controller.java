/*
 * Runs a Ruby script on a fresh JRuby runtime by decoding its embedded intermediate-representation
 * bytes into an IRScope and interpreting it; loadIR does the decoding, and any failure escapes
 * unchecked through rethrow$.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class metadata_controller {
  private static final String _file = "lib/looker/core/controllers/metadata_controller.rb";
  private static final String script_ir = 
"" +
"" +
"";
  
  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(loadIR(ruby, _file));
  }

  public static IRScope loadIR(Ruby ruby, String scope) {
    try {
      // ISO-8859-1 maps each char below 256 to the byte with the same value, giving back the exact
      // bytes the decoder reads.
      final byte[] script = script_ir.getBytes("ISO-8859-1"); 
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script, scope);
    } catch (Throwable undeclared$) {
      // rethrow$ never returns; the throw keyword lets the method end without a return value.
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable, checked ones included, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
