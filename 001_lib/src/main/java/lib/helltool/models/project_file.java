/*
 * Runs a Ruby script scope in a new JRuby runtime, decoding it from serialized IR held in a string
 * constant; main builds the runtime and asks loadIR for the scope, and any decoding failure is
 * rethrown unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_file {
  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(loadIR(ruby, "lib/helltool/models/project_file.rb"));
  }

  public static IRScope loadIR(Ruby ruby, String scopeName) {
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the string converts to bytes
      // one-for-one.
      byte[] bytes = script_ir.getBytes("ISO-8859-1");
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, scopeName);
    } catch (Throwable t) {
      sneakyThrow(t);
    }
    // Reached only in form, since sneakyThrow always throws, but Java still needs a return here.
    return null;
  }

  private static final String script_ir = new StringBuilder()
                                          .append("")
                                          .append("")
                                          .toString();

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
    // The cast to T is erased at runtime, so checked exceptions pass through unwrapped.
    throw (T) throwable;
  }
}
