/*
 * Decodes serialized JRuby IR from a string, either running it in a new runtime or returning the
 * scope for a given runtime; ISO-8859-1 maps each char to one byte.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * JRuby-compiled wrapper holding the serialized IR of vis_config_defaults.rb.
 */
public class vis_config_defaults {

  private static final String script_ir =
      "" +
      "";

  public static void main(String args[]) {
    try {
      final Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/vis_config_defaults.rb"));
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable t) {
      sneakyThrow(t);
      // Unreachable; sneakyThrow always throws, but Java still requires a return here.
      return null;
    }
  }

  /**
   * The erased generic cast rethrows checked throwables without a throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
