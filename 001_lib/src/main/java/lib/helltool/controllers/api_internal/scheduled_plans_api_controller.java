/*
 * Decodes a serialized JRuby IR scope kept in a string constant, either returning it for a
 * caller-given scope ID or running it in a new interpreter.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class scheduled_plans_api_controller {

  private static final String script_ir = new StringBuilder()
    .append("")
.toString();

  public static IRScope loadIR(Ruby runtime, String scopeID) {
    try {
        // ISO-8859-1 maps each char to one byte, so the bytes match the string's characters, and
        // any decoding failure is rethrown unwrapped.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeID);
    } catch (Throwable t) { throw $sneaky$throw(t); }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException $sneaky$throw(Throwable t) throws T {
    throw (T) t;
  }

  public static void main(String[] args) {
    try {
  Ruby runtime = Ruby.newInstance();
  // The scope ID passed here is the Ruby source path.
  runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/scheduled_plans_api_controller.rb"));
    } catch (Throwable t) { throw $sneaky$throw(t); }
  }
}
