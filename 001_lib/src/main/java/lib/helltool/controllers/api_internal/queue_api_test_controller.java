/*
 * Runs a compiled JRuby script stored as a string constant, either interpreted in a fresh runtime
 * by main or decoded into an IRScope by loadIR.
 */
package lib.helltool.controllers.api_internal;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class queue_api_test_controller  {
    // Serialized IR of the compiled Ruby script, stored as ISO-8859-1 text
    private static final String script_ir = new StringBuilder()
        .append("")
							.toString();
    public static void main(String[] args) {
	Ruby ruby = Ruby.newInstance();
	// ISO-8859-1 turns each char back into exactly one byte for decoding.
	ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), "lib/helltool/controllers/api_internal/queue_api_test_controller.rb"));
    }

    /**
     * Only decodes; the caller runs the scope and picks its file name.
     */
    public static IRScope loadIR(org.jruby.Ruby ruby, String file) {
	return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), file);
    }
}
