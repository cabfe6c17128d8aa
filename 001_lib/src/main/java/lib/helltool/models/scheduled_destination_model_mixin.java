/*
 * Decodes a stored string into a JRuby IR scope, then either runs it in a new runtime (main) or
 * returns it to the caller's runtime (loadIR).
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class scheduled_destination_model_mixin {
      private static final String script_ir = new StringBuilder(0)
        .append("")
        .toString();

    
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string converts back to
            // bytes unchanged.
            byte[] bytes = script_ir.getBytes("ISO-8859-1");

            IRScope scriptBody = IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes,
                    "lib/helltool/models/scheduled_destination_model_mixin.rb");
            runtime.runInterpreter(scriptBody);

        } catch (Throwable t) {

            throw rethrow(t);

        }
    }

  public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
        byte[] bytes = script_ir.getBytes("ISO-8859-1");

        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, scriptName);
    } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * An unchecked generic cast lets checked Throwables propagate unwrapped; the RuntimeException
     * return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
