/*
 * Runs or loads a JRuby script held as serialized intermediate code in a string: main decodes it
 * into a new runtime and interprets it, while loadIR only decodes it for a caller's runtime under
 * the given filename.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_zipcode {
  private static final String script_ir = ""
        + (new StringBuilder()).append("").toString();

  public static void main(final String[] args) {
      try {
          final Ruby runtime = Ruby.newInstance();
          runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_zipcode.rb"));
      } catch(Throwable t) { rethrow(t); }
  }
  public static IRScope loadIR(final Ruby runtime, final String filename) {
      try { return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename); } catch(Throwable t) { rethrow(t); return null; }
  }
  /**
   * The generic cast lets any Throwable, checked or not, escape without a throws clause, so
   * failures reach the caller unwrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T { throw (T) t; }

}
