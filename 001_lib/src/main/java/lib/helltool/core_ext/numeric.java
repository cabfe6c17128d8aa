/*
 * Decodes a JRuby IR scope stored as a string. main runs it in a new runtime, and loadIR hands it
 * to the caller's runtime.
 */
package lib.helltool.core_ext;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class numeric {
    /**
     * Each char must stay within 0 to 255, because it is turned back into exactly one ISO-8859-1
     * byte before decoding.
     */
    private static final String script_ir = new StringBuilder()
                        .append("")
.toString();
    public static void main(String[] args) {try {
      Ruby ruby = Ruby.newInstance();
      // The scope is run under the fixed name lib/helltool/core_ext/numeric.rb, whatever the
      // arguments.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/core_ext/numeric.rb"));
    } catch (Throwable t) {
      throw numeric.<RuntimeException>sneakyThrow(t);
    }}
    /**
     * Does not run the scope; the caller chooses the runtime, the file name and when to interpret
     * the result.
     */
    public static IRScope loadIR(Ruby ruby, String filename) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      } catch (Throwable t) {
        throw numeric.<RuntimeException>sneakyThrow(t);
      }
    }

    // Rethrows any throwable without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
