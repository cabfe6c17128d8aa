/*
 * Runs a Ruby migration script in a fresh JRuby runtime by decoding its IR scope from the embedded
 * string, or decodes that scope for a caller's runtime without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170505111253_add_dashboard_session_to_history {
	// serialized IR of db/migrations/7.x/20170505111253_add_dashboard_session_to_history.rb
	private static final String script_ir = 
		""	;

	public static void main(String[] args) {
		Ruby ruby = Ruby.newInstance();
		try {
			// ISO-8859-1 maps each character below 256 to a single byte of the same value, so the
			// string's characters become the decoded bytes unchanged.
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170505111253_add_dashboard_session_to_history.rb"));
		} catch (Throwable t) {
			// rethrow itself throws, so the outer throw never runs; it only lets the compiler see
			// that this branch ends.
			throw rethrow(t);
		}
	}

	/**
	 * Uses the caller's runtime and path, and leaves running the scope to the caller.
	 */
	public static IRScope loadIR(Ruby ruby, String path) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), path);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// rethrows any throwable without declaring it as a checked exception
	@SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }
}
