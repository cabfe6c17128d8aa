/*
 * Decodes the JRuby IR stored in script_ir into a scope. main interprets it in a fresh runtime,
 * while loadIR only decodes it into the caller's runtime and returns it, with checked failures
 * rethrown unchanged.
 */
package lib.sequel.plugins;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class zipkin_tracing {
    /**
     * Read back as ISO-8859-1 bytes, so each char maps to exactly one byte.
     */
    private static final String script_ir = new StringBuilder()
      .append("")
      .toString();
    
public static void main(String[] args) { try { Ruby runtime = Ruby.newInstance(); runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/sequel/plugins/zipkin_tracing.rb")); } catch (Throwable t) { throw rethrow(t); } }

          public static IRScope loadIR(Ruby runtime, String scopeModel) {
            // scopeModel takes the place of the script path that main passes, and nothing is
            // executed here.
            try { return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeModel); } catch (Throwable t) { throw rethrow(t); }
          }

          // Rethrows any throwable unchecked, without wrapping it.
          @SuppressWarnings("unchecked")
          private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so checked exceptions escape as-is; callers
            // write throw rethrow(t) so the catch block ends in a throw.
            throw (T) thrown;
          }
        
}
