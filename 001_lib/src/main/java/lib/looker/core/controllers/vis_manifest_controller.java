/*
 * Runs a Ruby scope stored as serialized IR in this class. main starts a new JRuby runtime and
 * interprets the decoded scope, while loadIR decodes the same bytes into a scope for a runtime the
 * caller supplies.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class vis_manifest_controller {
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 turns each char below 256 into one byte of the same value, so the string's
      // chars come back as the IR bytes.
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/vis_manifest_controller.rb")
      );
    } catch (Throwable e) {
      sneakyThrow(e);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable e) {
      sneakyThrow(e);
      // This line is never reached, because sneakyThrow always throws, but Java still needs a
      // return on this path.
      return null;
    }
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  // Serialized IR of the Ruby script.
  private static final String script_ir = "" +
  "";
}
