/*
 * Holds a Ruby script's serialized IR and either runs it in a new Ruby runtime from main or
 * decodes it into an IRScope for a caller's runtime; both paths decode the same string and rethrow
 * failures unchanged.
 */
package lib.helltool.persistent_table;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class timing_histogram {

	// Serialized IR of the compiled Ruby script, one char per byte (ISO-8859-1).
	private static final String script_ir;

	static {
		String source = "";
		script_ir = source;
	}

	public static void main(String[] args) {
		Ruby ruby = Ruby.newInstance();
		try {
			// A failure while decoding or running, checked or not, escapes main unwrapped through
			// rethrow.
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
					script_ir.getBytes("ISO-8859-1"), "lib/helltool/persistent_table/timing_histogram.rb"));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Decodes without running; the caller's scriptName replaces the fixed path that main uses.
	 */
	public static IRScope loadIR(Ruby ruby, String scriptName) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable unchanged without declaring checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so nothing is checked or wrapped, and the RuntimeException
		// return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}

}
