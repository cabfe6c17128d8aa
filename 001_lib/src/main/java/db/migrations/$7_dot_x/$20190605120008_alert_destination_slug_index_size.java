/*
 * Stores encoded JRuby IR in script_ir and turns it back into an IRScope; main builds its own
 * runtime and interprets that scope, and loadIR hands it to the caller.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190605120008_alert_destination_slug_index_size {
	private static final String script_ir = ""
		;

	public static void main(String[] args) {
		try {
			Ruby ruby = Ruby.newInstance();
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190605120008_alert_destination_slug_index_size.rb"));
		} catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * Unlike main, this decodes without running, using the caller's runtime and the filename the
	 * scope should report.
	 */
	public static IRScope loadIR(Ruby ruby, String filename) {
		try {
			// Decoding failures come out through rethrow unchanged, even checked ones.
			return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable unchanged without declaring checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
