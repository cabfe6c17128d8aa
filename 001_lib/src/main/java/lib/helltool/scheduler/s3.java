/*
 * Runs a Ruby script stored as serialized JRuby IR. main decodes the string into an IR scope and
 * interprets it in a new runtime, while loadIR decodes the same string for a caller's runtime and
 * file name without running it.
 */
package lib.helltool.scheduler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class s3 {
  private static final String script_ir =
    ""
    ;

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back as the
      // original bytes.
      runtime.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
          "lib/helltool/scheduler/s3.rb"
        )
      );
    } catch (Throwable thrown) {
      // Failures, checked or not, escape unwrapped; the outer throw never runs because sneakyThrow
      // always throws.
      throw sneakyThrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby rt, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), file);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
