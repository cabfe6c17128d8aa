package lib.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// source: lib/helltool/immortal_job_pool.rb
public class immortal_job_pool {

    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
          Ruby ruby = Ruby.newInstance();
          IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/immortal_job_pool.rb");
          ruby.runInterpreter(script);
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    // Decodes the embedded IR under the given script name
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable t) {
          throw rethrow(t);
        }
    }

    /**
     * Throws any throwable without having to declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable checked) throws T {
      throw (T) checked;
    }
}
