/*
 * Decodes serialized JRuby IR held in a string constant; main runs it in a fresh runtime, while
 * loadIR returns the scope for a caller's runtime and file name.
 */
package lib.helltool.persistent_table.reactor;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class transition_table {
  /**
   * ISO-8859-1 maps each char to one byte, so getBytes recovers the stored bytes unchanged.
   */
  private static final String script_ir =   "";

  public static void main(String[] args) {
    
	try {
	    Ruby ruby = Ruby.newInstance();
	    
	    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/persistent_table/reactor/transition_table.rb"));
	} catch (Throwable rubyException) {
	    // rethrow$ never returns normally; the outer throw only satisfies the compiler.
	    throw rethrow$(rubyException);
	}
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
	    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable rubyException) {
         throw rethrow$(rubyException);
    }
  }

  // Rethrows any throwable unchanged, without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
