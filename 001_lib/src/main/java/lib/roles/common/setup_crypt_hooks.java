/*
 * Runs a Ruby script stored as serialized JRuby IR: main builds a new runtime, decodes the bytes
 * into a scope and interprets it, while loadIR only decodes them for the caller's runtime and file
 * name. Both rethrow any failure unchecked.
 */
package lib.roles.common;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loads and runs the Ruby script embedded here as serialized IR.
 */
public class setup_crypt_hooks
{
  /**
   * Each char is one byte; reading it with ISO-8859-1 maps chars 0-255 to the same byte values.
   */
  private static final String script_ir = new StringBuilder()
.append("")
.toString();

  public static void main(String[] input_args)
  {
    try
    {
      Ruby rt = Ruby.newInstance();

      rt.runInterpreter
      (
       IRRuntimeHelpers.decodeScopeFromBytes
       (
        rt,
        script_ir.getBytes("ISO-8859-1"),
        "lib/roles/common/setup_crypt_hooks.rb"
       )
      );
    }
    catch(Throwable e)
    {
      throw rethrow(e);
    }
  }


  /**
   * The file name is passed through to the decoder as the scope's source file.
   */
  public static IRScope loadIR(Ruby rt, String file)
  {
    try
    {
      return IRRuntimeHelpers.decodeScopeFromBytes
      (
       rt,
       script_ir.getBytes("ISO-8859-1"),
       file
      );
    }
    catch(Throwable e)
    {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is erased, so the throwable escapes unchanged even when checked; the return type
    // only lets callers write throw.
    throw (T) thrown;
  }
}
