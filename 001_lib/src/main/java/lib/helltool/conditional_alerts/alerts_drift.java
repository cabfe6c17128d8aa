/*
 * Decodes a serialized JRuby IR scope held in a string constant, then either interprets it on a
 * fresh runtime from main or returns it to a caller through loadIR.
 */
package lib.helltool.conditional_alerts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class alerts_drift {
	private static final String script_ir = ""
		+ ""
		+ "";

	public static void main(String[] args) {
		try {
			Ruby runtime = Ruby.newInstance();
			// ISO-8859-1 turns each char into exactly one byte, so the serialized bytes reach the
			// decoder unchanged.
			runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/conditional_alerts/alerts_drift.rb"));
		} catch (Throwable throwable) {
			// rethrow always throws, so this throw only satisfies the compiler.
			throw rethrow(throwable);
		}
	}

	public static IRScope loadIR(Ruby runtime, String scopeName) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	// Rethrows any throwable unchanged without having to declare checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
