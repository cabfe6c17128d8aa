package lib.helltool.utils;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ability {

    final static private String script_ir = new StringBuilder()
        .append("")
    .toString();

	public static void main(String[] args) {
		Ruby ruby = Ruby.newInstance();
		try {
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/utils/ability.rb"));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static IRScope loadIR(Ruby ruby, String fileName) {
		try {
		return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Rethrows any throwable unchecked, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
