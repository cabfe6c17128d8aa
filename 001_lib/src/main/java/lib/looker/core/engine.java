/*
 * Starts a JRuby runtime, decodes an interpreter scope from the serialized IR in script_ir, and
 * runs it under the script's name.
 */
package lib.looker.core;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class engine {

  private final static String script_ir = new StringBuilder().append("")
    .toString();

  public static void main(String argv[]) {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(loadIR(ruby, "lib/looker/core/engine.rb"));
  }

  public static IRScope loadIR(Ruby runtime, String name) {
    try {
      // ISO-8859-1 maps each char below 256 to one byte of equal value, keeping the IR bytes
      // intact.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Erasure makes this cast a no-op, so the throwable keeps its type.
    throw (T) thrown;
  }
}
