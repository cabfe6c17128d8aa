/*
 * Turns a Ruby script's serialized JRuby IR, stored as a string, back into an IRScope. main builds
 * its own Ruby runtime, decodes the IR and interprets it, while loadIR decodes against the
 * caller's runtime and returns the scope without running it.
 */
package lib.helltool.log.messages;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class sequel_exception_message {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      String filename = "lib/helltool/log/messages/sequel_exception_message.rb";
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      ruby.runInterpreter(scope);
    } catch (java.lang.Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      return scope;
    } catch (java.lang.Throwable t) {
      // rethrow never returns normally; writing throw in front lets the compiler see that this
      // path ends here.
      throw rethrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
