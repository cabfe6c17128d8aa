/*
 * Runs a Ruby script stored as serialized JRuby IR in script_ir. main decodes it into a new
 * runtime and interprets it, while loadIR decodes it for the caller's runtime. Both pass any
 * failure through rethrow.
 */
package zaltara.lib.tracing;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class tracer {
  public static void main(String[] args) {
    try {
      Ruby r = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to one identical byte, so the string's chars come back
      // as the IR bytes.
      r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/tracing/tracer.rb"));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  
  public static IRScope loadIR(Ruby r, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }
  
  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates, and callers need no throws
    // clause.
    throw (T) thrown;
  }
  
  private static final String script_ir = "";
}
