/*
 * Decodes the serialized IR in script_ir into a Ruby scope: main runs it in a new JRuby runtime,
 * while loadIR returns it unrun for the caller's runtime under the caller's filename.
 */
package lib.helltool.ht.dialects.connection_creation_information;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loader for the compiled Ruby script; script_ir holds its serialized IR.
 */
public class postgres_base_connection_creation_information {
  private static final String script_ir = "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/ht/dialects/connection_creation_information/postgres_base_connection_creation_information.rb"));
    } catch (Throwable undeclared) {
      // Written as throw rethrow(...) so the compiler treats the catch block as never completing
      // normally.
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), filename);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call and the cast is erased at run time, so
    // checked throwables pass out without a throws clause.
    throw (T) thrown;
  }
}
