/*
 * Decodes a JRuby IR scope from the bytes of a string, then either runs it in a new runtime (main)
 * or returns it for a caller-supplied runtime and script name (loadIR). The string becomes bytes
 * as ISO-8859-1, one byte per char, and decode failures propagate unchanged.
 */
package lib.helltool.ops_counter;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ops_internal_api_response_tracker {
  private static final String script_ir = new StringBuilder().append("").toString();;
  
  static public void main(String[] ignored_args) {
    Ruby jruby_runtime = Ruby.newInstance();
    IRScope jruby_scope = null;
    try {
      jruby_scope = IRRuntimeHelpers.decodeScopeFromBytes(jruby_runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ops_counter/ops_internal_api_response_tracker.rb");
    } catch (Throwable ex) {
      throw jruby_invoke_sneaky(ex);
    }
    // Reached only after a successful decode, since the catch always throws.
    jruby_runtime.runInterpreter(jruby_scope);
  }
  
  public static IRScope loadIR(final Ruby jruby_runtime, final String jruby_scriptname) {
    IRScope jruby_scope = null;
    try {
      jruby_scope = IRRuntimeHelpers.decodeScopeFromBytes(jruby_runtime, script_ir.getBytes("ISO-8859-1"), jruby_scriptname);
    } catch (Throwable ex) {
       throw jruby_invoke_sneaky(ex);
    }
    return jruby_scope;
  }
  
  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends Throwable> RuntimeException jruby_invoke_sneaky(Throwable t) throws T { throw (T)t; };
}
