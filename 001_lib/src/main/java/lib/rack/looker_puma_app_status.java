/*
 * Decodes a serialized JRuby IR string into a scope: main runs it in a new runtime under a fixed
 * path, while loadIR returns it for a caller's runtime and name.
 */
package lib.rack;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Generated from looker_puma_app_status.rb

public class looker_puma_app_status {
  private static final String script_ir = (
    ""
    );

  public static void main(String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/rack/looker_puma_app_status.rb"));
    } catch(Throwable t) {
      unsafe(t);
    }
  }

  public static IRScope loadIR(final Ruby ruby, final String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch(Throwable t) {
      throw unsafe(t);
    }
  }

  /**
   * The cast to T lets checked throwables escape unwrapped, and returning RuntimeException lets
   * callers write throw unsafe(t).
   */
  private static <T extends Throwable> RuntimeException unsafe(Throwable throwable) throws T {
    throw (T)throwable;
  }
}
