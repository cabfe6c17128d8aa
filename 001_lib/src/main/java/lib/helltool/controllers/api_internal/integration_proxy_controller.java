/*
 * Keeps a serialized JRuby IR scope in a string and decodes it into an IRScope, either running it
 * in a new runtime from main or returning it for a caller's runtime via loadIR, with failures
 * rethrown unchecked.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class integration_proxy_controller {
private static final String script_ir = new StringBuilder()

.append("")
.toString();
public static void main(final String[] args) {
try {
final Ruby runtime = Ruby.newInstance();
// ISO-8859-1 maps each char to exactly one byte, so the decoder receives the stored bytes
// unchanged.
runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/integration_proxy_controller.rb"));
} catch (Throwable t) {
throw rethrow(t);
}
}

public static IRScope loadIR(final Ruby runtime, final String scriptName) {
try {
return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
} catch (Throwable t) {
throw rethrow(t);
}
}

// Rethrows any throwable unchecked, without wrapping it
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
