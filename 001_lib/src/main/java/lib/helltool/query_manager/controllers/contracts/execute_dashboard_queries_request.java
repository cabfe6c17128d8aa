/*
 * Decodes a compiled Ruby script kept as serialized JRuby IR. main interprets it in a fresh
 * runtime, while loadIR returns the decoded scope for a caller's runtime and file name.
 */
package lib.helltool.query_manager.controllers.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;
import org.jruby.runtime.Helpers;

public class execute_dashboard_queries_request {
    // Serialized IR of the compiled Ruby script
    private static final String script_ir =
        "";
    public static void main(String[] args)  {
        Ruby runtime = Ruby.newInstance();
        try {
            // ISO-8859-1 maps each char to exactly one byte, so the string's chars become the IR
            // bytes unchanged.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/query_manager/controllers/contracts/execute_dashboard_queries_request.rb"));
        }catch (Throwable t) { 
            Helpers.throwException(t);
         }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
       try {
           return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        }catch (Throwable t) { 
            Helpers.throwException(t);
            // Java requires a value on this path after the throwException call.
            return null;
         }
    }
}
