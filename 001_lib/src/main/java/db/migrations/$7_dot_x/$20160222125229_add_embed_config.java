/*
 * Rebuilds a JRuby IR scope from a byte-encoded string, then either runs it in a new runtime from
 * main or returns it to a caller's runtime through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160222125229_add_embed_config {
	private static final String script_ir = new StringBuilder().append("")
	.toString();

	public static void main(String[] args) {
		try {Ruby runtime = Ruby.newInstance();
		// Each char from 0 to 255 becomes one byte unchanged under ISO-8859-1, so the decoder gets
		// the stored bytes.
		runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160222125229_add_embed_config.rb"));} catch(Throwable t) {throw sneakyThrow(t);}
	}

	public static IRScope loadIR(Ruby runtime, String name) {
		try {return IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"), name);} catch(Throwable t) { throw sneakyThrow(t); }
	}

	/** 
	 * Allows you to throw a checked exception as if it were unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The unchecked cast leaves t as it is, so the original exception propagates unwrapped.
		throw (T) t;
	}
}
