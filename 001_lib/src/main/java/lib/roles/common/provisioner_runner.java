/*
 * Runs a Ruby script in a new JRuby runtime by decoding a serialized IR scope held in a string
 * constant. loadIR decodes the same bytes for a caller's runtime and file name, and both rethrow
 * failures unchecked.
 */
package lib.roles.common;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class provisioner_runner {
    private static final String script_ir = ""
      + "";

    public static void main(String[] args) {
        try {
          Ruby ruby = Ruby.newInstance();
          // ISO-8859-1 maps each char to one byte, so the constant yields its bytes unchanged.
          ruby.runInterpreter(IRRuntimeHelpers
              .decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
              "lib/roles/common/provisioner_runner.rb"));
        } catch (Throwable t) {
            // argh, IO Exception !!!!
          sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        // The throw on sneakyThrow's result only lets the compiler see that the method ends.
        try {
          return IRRuntimeHelpers
              .decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            // argh, IO Exception !!!!
          throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure drops this cast, so t is thrown as-is.
        throw (T)t;
    }
}
