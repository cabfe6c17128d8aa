package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// This class is compiled from ruby code
public class content_metadata
{
	// Serialized IR of the script, decoded as ISO-8859-1 bytes
	private static final String script_ir = 
		"" +
		"" +
		"";;
	
	
	public static org.jruby.ir.IRScope loadIR(Ruby runtime, String s)
	{
	  try {
	      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), s);
	  } catch (Throwable t) {
	      throw sneakyThrow(t);
	  }
	}
	
	public static void main(String[] args) {
	  try {
	        Ruby ruby = Ruby.newInstance();
	        ruby.runInterpreter(loadIR(ruby, "lib/helltool/models/content_metadata.rb"));
	  } catch (Throwable t) {
	      throw sneakyThrow(t);
	  }
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
	    throw (T) e;
	}
}
