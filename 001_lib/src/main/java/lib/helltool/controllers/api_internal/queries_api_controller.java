/*
 * Rebuilds a JRuby IR script from bytes held in a string constant, either running it on a new Ruby
 * runtime (main) or returning the decoded scope under a caller-given name (loadIR).
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;
import org.jruby.runtime.Helpers;

public class queries_api_controller {

    static final private String script_ir =
            "" +
"" +
"";

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        IRScope script;

        try {
          // ISO-8859-1 maps each char up to 255 to one byte, so the string's chars come back as
          // the same bytes.
          script = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/queries_api_controller.rb");
        } catch (Throwable t) {
          // Helpers.throwException rethrows t even when checked; the return only lets Java treat
          // script as assigned afterward.
          Helpers.throwException(t); return;
        }

        runtime.runInterpreter(script);
    }

    public static IRScope loadIR(Ruby runtime, String name) {
        try {
          return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable t) {
          Helpers.throwException(t); return null;
        }
    }
}
