package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loader class for group_group_mapper.rb.
 * This class decodes pre-compiled IR instead of parsing Ruby source.
 */
public class group_group_mapper {
  private static final String script_ir = "";

  /**
   * Main entry point - runs the compiled Ruby script.
   */
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/group_group_mapper.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Decode the IR script into a scope for the given runtime.
   *
   * @param runtime JRuby runtime to use
   * @param filename file name to give the decoded scope
   * @return the decoded IRScope
   */
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
