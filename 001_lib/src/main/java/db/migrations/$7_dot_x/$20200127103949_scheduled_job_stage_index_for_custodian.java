/*
 * Decodes the serialized JRuby IR held in script_ir into a scope: main runs it in a fresh runtime
 * under the script's path, while loadIR only decodes it for a caller's runtime and file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * file : db/migrations/7.x/20200127103949_scheduled_job_stage_index_for_custodian.rb
 */
public class $20200127103949_scheduled_job_stage_index_for_custodian {
	private static final String script_ir = new StringBuilder()
        .append("")
        .toString();


	public static void main(String[] args) {
		try {
			Ruby runtime = Ruby.newInstance();
			// ISO-8859-1 turns each char into one byte of equal value, so the IR bytes reach the
			// decoder intact.
			runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200127103949_scheduled_job_stage_index_for_custodian.rb"));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public static IRScope loadIR(Ruby runtime, String file) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
