/*
 * Decodes a Ruby script held as serialized JRuby IR in a string constant, either running it in a
 * fresh runtime from main or returning the scope to a caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class alert_destination {
    /**
     * getBytes with ISO-8859-1 maps each char 0 to 255 to one byte, so the string must hold only
     * such chars.
     */
    private static final String script_ir =
    "" +

    "";

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();

            IRScope root = IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"),"lib/helltool/models/alert_destination.rb");
            runtime.runInterpreter(root);
        } catch (Throwable t) {
            // Rethrow the original throwable unchanged, without wrapping it.
            sneakyThrow(t);
        }
    }

  /**
   * The unchecked cast lets checked exceptions escape without a throws clause.
   */
  private static <T extends Throwable> void sneakyThrow(final Throwable cause) throws T {
        throw (T) cause;
    }
        /**
         * Unlike main, this does not execute the scope; it uses the caller's runtime and filename.
         */
        public static IRScope loadIR(Ruby runtime, String filename) {
            try {
                return IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"),filename);
            } catch (Throwable t) {
                    // Rethrow the original throwable unchanged, without wrapping it.
                    sneakyThrow(t);
                    return null; // can never get here
            }
        }
   }
