/*
 * Runs a Ruby program kept as serialized JRuby IR: main interprets it in a new runtime, and loadIR
 * decodes it into a scope for a given runtime, both rethrowing failures unchecked.
 */
package lib.looker.core.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class resource_helpers {

 /**
  * Read back as ISO-8859-1, which maps each char up to 255 to exactly one byte.
  */
 private static final String script_ir = new StringBuilder()

	.append("")

	.toString();




	public static void main(String[] args) {
	  try {
	    Ruby ruby = Ruby.newInstance();
	    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/helpers/resource_helpers.rb"));
	  } catch (Throwable undeclared$) {
	    throw rethrow$(undeclared$);
	  }
	}


	public static IRScope loadIR(Ruby ruby, String scopeId) {
	    try {
	        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeId);
	    } catch (Throwable undeclared$) {
	        throw rethrow$(undeclared$);
	    }
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
	    throw (T) thrown;
	}

}
