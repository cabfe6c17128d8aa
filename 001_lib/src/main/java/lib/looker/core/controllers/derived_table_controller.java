/*
 * Decodes stored JRuby intermediate representation into an executable scope, either running it in
 * a fresh runtime from main or handing it to a caller's runtime through loadIR.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class derived_table_controller {
public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();

        // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the encoded
        // bytes unchanged.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/derived_table_controller.rb"));
    } catch (Throwable undeclared) {
        throw rethrow(undeclared);
    }
}

public static IRScope loadIR(Ruby runtime, String filename) {
    try {
        // The caller supplies the runtime and filename and runs the returned scope itself.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable undeclared) {
        throw rethrow(undeclared);
    }
}

// Rethrows any throwable unchanged without declaring checked exceptions.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

private static final String script_ir =
new StringBuilder()
.append("")
.toString();
}
