/*
 * Decodes a JRuby IR scope from the stored string's bytes, then either runs it in a new runtime
 * (main) or returns it for a given id (loadIR).
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class timezone {
	private static final String script_ir = "";

	public static void main(final String[] args) {
		try {
		final Ruby ruby = Ruby.newInstance();
		// ISO-8859-1 maps each char below 256 to one byte of the same value.
		ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/timezone.rb"));
		} catch (Throwable t) {
		throw sneakyThrow(t);
		}
	}
	public static IRScope loadIR(final Ruby ruby, String id) {
		try {
		return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), id);
		} catch (Throwable t) {
		throw sneakyThrow(t);
		}
	}
	/**
	 * The unchecked generic cast rethrows any Throwable, checked ones included, without a throws
	 * clause, and the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T { throw (T) t; }
}
