/*
 * Decodes a Ruby script's IR from an embedded string and either runs it in a new JRuby runtime or
 * returns the decoded scope, under a caller-chosen name, for an existing runtime.
 */
package lib.helltool.tracing;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class rack_tracing {
    // serialized IR of the Ruby script, stored as ISO-8859-1 characters
    private static final String script_ir =
        "";

    public static void main(String args[]) {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/tracing/rack_tracing.rb"));
    }

    public static IRScope loadIR(Ruby runtime, String scopeName) {
        // ISO-8859-1 maps each char to one byte, so the string turns back into the stored bytes;
        // decoding repeats on every call.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), scopeName);
    }
}
