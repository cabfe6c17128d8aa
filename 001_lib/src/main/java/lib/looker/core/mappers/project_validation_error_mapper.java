/*
 * Decodes a serialized JRuby IR scope from script_ir; main interprets it in a new runtime, while
 * loadIR returns it for a given runtime and name. Errors escape unchecked through rethrow.
 */
package lib.looker.core.mappers;

public class project_validation_error_mapper {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
      // ISO_8859_1 maps each char to exactly one byte, so the string's chars become the stored
      // bytes unchanged.
      runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/project_validation_error_mapper.rb"));
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String name) {
    try {
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), name);
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The method never returns; its RuntimeException return type only lets callers write throw
    // rethrow(error).
    throw (T) thrown;
  }
}
