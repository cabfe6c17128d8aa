/*
 * Holds a serialized Ruby IR scope as a Latin-1 string and hands it to JRuby: main decodes it into
 * a new runtime and interprets it, while loadIR decodes it into a caller's runtime under a given
 * filename, leaving execution to the caller.
 */
package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_list {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby rt = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back as the raw
      // bytes.
      rt.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          rt, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_list.rb"));
    } catch (Throwable ex) {
      // rethrow always throws, so this throw is never reached.
      throw rethrow(ex);
    }
  }

  public static IRScope loadIR(Ruby rt, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
        rt, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    // Generic casts are erased, so ex leaves unchanged, checked or not.
    throw (T) ex;
  }
}
