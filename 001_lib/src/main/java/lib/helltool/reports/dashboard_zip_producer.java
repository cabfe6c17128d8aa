/*
 * Decodes a serialized JRuby IR scope kept in a string constant, then either runs it in a fresh
 * runtime or returns it for a caller's runtime, rethrowing any failure as is.
 */
package lib.helltool.reports;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_zip_producer {
    private static final String script_ir;
    static {
      StringBuilder sb = new StringBuilder();
      sb.append("");
      script_ir = sb.toString();
    }
    public static void main(String[] args) {
      try {
        Ruby __ruby__ = Ruby.newInstance();
        // ISO-8859-1 turns each character from 0 to 255 into exactly one byte, so the string's
        // bytes come back one for one.
        IRScope __scope__ = IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/reports/dashboard_zip_producer.rb");
        __ruby__.runInterpreter(__scope__);
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
      try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so even checked throwables pass through, and the RuntimeException
      // return type lets callers write throw.
      throw (T) thrown;
    }
}
