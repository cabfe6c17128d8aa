package lib.helltool.persistent_table;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class registration {
	private static final String script_ir = new StringBuilder()
		.append("")
.toString();
	public static void main(String[] args) {
		try {
			Ruby runtime = Ruby.newInstance();
			IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/persistent_table/registration.rb");
			runtime.runInterpreter(scope);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	public static IRScope loadIR(Ruby runtime, String filename) {
		try {
			IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
			return scope;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	// Rethrows any throwable unchanged without having to declare checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
