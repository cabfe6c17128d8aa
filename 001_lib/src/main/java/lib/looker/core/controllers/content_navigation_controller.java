/*
 * Decodes a JRuby IR scope stored as a string, then either interprets it in a new runtime from
 * main or returns it through loadIR; every failure is rethrown unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_navigation_controller {
static private final String script_ir = (
""
);

public static void main(String[] args) {
try {
Ruby rt = Ruby.newInstance();
// ISO-8859-1 turns each char into one byte, giving back the stored bytes.
try {rt.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(rt,  script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/content_navigation_controller.rb"));

}
 catch (Throwable t) { throw rethrow(t); }
} catch (Throwable t) { throw rethrow(t); }
}

public static IRScope loadIR(Ruby runtime, String filename) {
try {
// The caller's filename labels the scope, not main's fixed path.
return IRRuntimeHelpers.decodeScopeFromBytes(runtime,  script_ir.getBytes("ISO-8859-1"), filename);
}

 catch (Throwable t) { throw rethrow(t); }

}

// Rethrows any throwable, checked or not, without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
// The RuntimeException return type lets callers write throw rethrow(t).
throw (T) thrown;
}
}
