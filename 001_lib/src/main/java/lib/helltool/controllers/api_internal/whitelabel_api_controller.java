/*
 * Rebuilds a JRuby IR scope from bytes held in a string constant; main interprets it in a new
 * runtime named after the matching .rb file, while loadIR returns the decoded scope unexecuted for
 * use in a runtime the caller already owns.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class whitelabel_api_controller {
private static final String script_ir = ("");

public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/whitelabel_api_controller.rb"));
     } catch(Throwable e) {
      throw rethrow(e);
    }
}

public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // Uses the caller's file name in place of the fixed path that main passes, and decodes again
      // on every call.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch(Throwable e) {
      throw rethrow(e);
    }
}

// Rethrows any throwable unchecked, without wrapping it.
static private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T)x; }
}
