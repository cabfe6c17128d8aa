/*
 * Decodes a Ruby IR scope stored as a string through JRuby's IRRuntimeHelpers. main runs it in a
 * new runtime, while loadIR returns it for a caller's runtime under a caller-given name. Both
 * encode the string as ISO-8859-1, so each char becomes one byte.
 */
package lib.helltool.availability_checker;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class local_auto_restart {
    private final static String script_ir = new StringBuilder().append("").toString();

    public static void main(String[] args) {
      try {
        Ruby ruby;
        ruby = Ruby.newInstance();
        // The fixed path becomes the decoded scope's name.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/availability_checker/local_auto_restart.rb"));
      } catch (Throwable undeclared$) {
        // Checked failures from encoding or decoding pass through rethrow$ unwrapped.
        throw rethrow$(undeclared$);
      }
    }

    // Method that will return an IRScope
    public static IRScope loadIR(Ruby ruby, String name) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
      } catch (Throwable undeclared$) {
        throw rethrow$(undeclared$);
      }
    }

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // Erasure removes the cast at runtime, so the original throwable propagates unchanged.
      throw (T) thrown;
    }
}
