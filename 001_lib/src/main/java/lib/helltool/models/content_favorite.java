/*
 * Decodes a serialized JRuby IR script into a scope: main runs it in a fresh Ruby runtime, while
 * loadIR hands the scope to a caller's runtime under a chosen file name.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_favorite {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char 0–255 to one byte, so the string's chars become the IR bytes
      // unchanged.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/content_favorite.rb"));
    } catch (Throwable ex) {
      // rethrow never returns; the throw keyword only satisfies the compiler's flow checks.
      throw rethrow(ex);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String file_name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file_name);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }
  
  // Rethrows any throwable unchecked, bypassing checked-exception rules
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
}
