package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class credentials_email_mapper {
  // Serialized IR of the Ruby script, stored as ISO-8859-1 text
  private static final String script_ir =
    "" +
    "";

  // Runs the embedded script in a fresh Ruby runtime
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, (script_ir).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/credentials_email_mapper.rb"));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, (script_ir).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), filename);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
