/*
 * Decodes the embedded IR string into a JRuby scope: main runs it in a new runtime under a fixed
 * script path, and loadIR hands it to a caller's runtime and file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20161026162112_add_favorite_count_to_content_usage {
	private final static String scriptIr =
          "";

	public static void main(String[] args) {
    	try {
        	Ruby ruby = Ruby.newInstance();
        	// ISO-8859-1 turns each char from 0 to 255 into exactly one byte, keeping the string's
        	// length.
        	ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20161026162112_add_favorite_count_to_content_usage.rb"));
    	} catch (Throwable e) {
        	throw rethrow(e);
    	}
	}

	public static IRScope loadIR(Ruby ruby, String fileName) {
    	try {
        	return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), fileName);
    	} catch (Throwable e) {
        	throw rethrow(e);
    	}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    	throw (T) thrown;
	}
}
