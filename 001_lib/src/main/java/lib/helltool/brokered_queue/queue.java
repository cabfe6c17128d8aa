package lib.helltool.brokered_queue;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/*
Holds the serialized IR of queue.rb and runs or loads it through the JRuby interpreter.
*/
public class queue
{
	private static final String script_ir = new StringBuilder()
		.append("")
	.toString();

	public static void main(String[] args)
	{
		try
		{
			Ruby runtime = Ruby.newInstance();
			runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/brokered_queue/queue.rb"));
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public static IRScope loadIR(Ruby runtime, String filePath)
	{
		try
		{
			return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filePath);
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
