/*
 * Decodes serialized JRuby IR stored in a string constant into an IRScope, then either interprets
 * it in a new Ruby runtime from main or returns it to a caller's runtime.
 */
package lib.roles.infra;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class web_server_runner {
  private final static String script_ir = new StringBuilder()
  .append("")
    .toString();

  public static void main(String[] args)  {
    try{
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the decoder receives the string's chars as raw
      // bytes.
      IRScope script_ir_compiled = IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"),"lib/roles/infra/web_server_runner.rb");
      runtime.runInterpreter(script_ir_compiled);
    }catch(Throwable t){ doSneakyThrow(t); }
  }

  public static IRScope loadIR(Ruby runtime,String filename) {
    try{
      // Any failure is rethrown unchecked, so the null return is never reached.
      return IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"),filename);
    }catch(Throwable t){ doSneakyThrow(t); return null; }
  }

  // Rethrows any throwable unchecked, bypassing checked-exception declarations.
  private static <T extends Throwable> void doSneakyThrow(Throwable t) throws T {
    throw (T)t;
  }
}
