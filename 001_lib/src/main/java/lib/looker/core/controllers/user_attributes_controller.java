/*
 * Runs a Ruby script stored as encoded JRuby IR. main builds a new runtime, decodes the script's
 * scope and interprets it, while loadIR decodes the same bytes into a scope for a runtime and name
 * the caller supplies.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_attributes_controller {
  /**
   * ISO-8859-1 maps each char to exactly one byte, so getBytes recovers the encoded IR bytes
   * unchanged.
   */
  private static final String script_ir =
  ("");

  public static void main(final String[] _args) {
    try {
    // Each call to main starts its own separate runtime.
    final Ruby _ruby = Ruby.newInstance();
    _ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(_ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/user_attributes_controller.rb"));
    } catch (Throwable t) {
      // Failures such as the checked UnsupportedEncodingException pass through without a throws
      // clause.
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(final Ruby _ruby, String name) {
    try {
    // The scope is decoded afresh on every call.
    return IRRuntimeHelpers.decodeScopeFromBytes(_ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
