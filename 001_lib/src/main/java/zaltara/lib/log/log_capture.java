/*
 * Decodes a serialized JRuby IR scope stored in a string constant, then either runs it in a new
 * runtime or returns it for a caller's runtime; both paths rethrow any failure unchecked.
 */
package zaltara.lib.log;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class log_capture {
  static private final String script_ir = new StringBuilder()
    .append("")
    .toString();
  static public void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/log/log_capture.rb"));
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
  static public IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the chars turn back into
      // bytes one to one.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
  // Rethrows any throwable, including checked exceptions, without declaring it.
  static private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
