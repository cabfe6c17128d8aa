/*
 * Holds a Ruby script as serialized intermediate representation, which main decodes and interprets
 * in a fresh JRuby runtime and loadIR decodes into a scope for an existing runtime.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200302113311_remove_access_token_type {
  private static final String script_ir = new StringBuilder()
    .append("").toString();
  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200302113311_remove_access_token_type.rb"));
    }
    catch (Throwable e) {
      // Checked exceptions from decoding, such as UnsupportedEncodingException, pass out without a
      // throws clause.
      throw rethrow(e);
    }
  }
  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original throwable is thrown as is.
    throw (T) thrown;
  }
}
