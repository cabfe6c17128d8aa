/*
 * Runs a JRuby script stored as serialized IR in a string constant. main starts a fresh runtime
 * and interprets the decoded scope. loadIR decodes the same bytes for the caller's runtime under a
 * script name the caller picks. Failures on either path leave unchecked through rethrow$.
 */
package zaltara.lib.keystore.legacy;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class keystore {
    /**
     * Converted to bytes with ISO-8859-1, which turns each char from 0 to 255 into one byte of the
     * same value.
     */
    private static final String script_ir = new StringBuilder().append("").toString();

    
    public static void main(String[] argv) {
      try {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(
            runtime,
            script_ir.getBytes("ISO-8859-1"),
            "jvm-modules/lib/keystore/legacy/keystore.rb"
          )
        );
      } catch(Throwable t) { throw rethrow$(t); }
    }


    /**
     * Only decodes the scope and does not run it, so the caller must run it on the runtime it
     * passed in.
     */
    public static IRScope loadIR(Ruby runtime, String scriptName) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(
          runtime,
          script_ir.getBytes("ISO-8859-1"),
          scriptName
        );
      } catch(Throwable t) { throw rethrow$(t); }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
    }
}
