package lib.helltool.middleware;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Wrapper for a compiled JRuby script: the serialized IR is stored in
// `script_ir` and decoded through `IRRuntimeHelpers.decodeScopeFromBytes`
// by `main(String[])` and `loadIR`.
public class internal_api_whitelist_middleware {
    private static final String script_ir = new StringBuilder("")
        .toString();

    public static void main(String[] args) {
        try {
          Ruby ruby = Ruby.newInstance();
          ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/middleware/internal_api_whitelist_middleware.rb"));
        } catch(Throwable t) {
          throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch(Throwable t) {
          throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
