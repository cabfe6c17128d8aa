/*
 * Decodes an embedded Ruby script from serialized JRuby IR and runs it in a fresh runtime via
 * main, or hands the decoded scope to an existing runtime via loadIR.
 */
package lib.helltool.controllers.admin;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class model_set_controller {
    // script body is stored as serialized ruby IR in an ISO-8859-1 string
    private static final String script_ir =
      /* BEGIN_IR */
      new StringBuilder()
.append("")
/* END_IR */
      .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(
              IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/controllers/admin/model_set_controller.rb")
            );
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime,String filename) {
        try {
            // ISO-8859-1 turns each char of the string into exactly one byte, so the IR bytes come
            // back as they were stored.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), filename);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is even
        // when it is a checked exception.
        throw (T) thrown;
    }
}
