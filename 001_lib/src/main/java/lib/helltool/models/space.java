package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class space {
	private static final String script_ir = new StringBuilder()
		.append("")
		.toString();

	public static void main(String[] lang_compile_embed_args) {
		Ruby ruby;
		
		try {
			ruby = Ruby.newInstance();
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, space.script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/space.rb"));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static IRScope loadIR(Ruby ruby, String filename) {
		try {
			return IRRuntimeHelpers.decodeScopeFromBytes(ruby, space.script_ir.getBytes("ISO-8859-1"), filename);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T)thrown; }
}
