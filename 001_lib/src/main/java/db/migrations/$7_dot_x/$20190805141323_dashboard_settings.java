/*
 * Holds a JRuby script as IR text; main starts a new Ruby runtime and interprets the decoded scope
 * under a fixed .rb path, and loadIR only decodes it for the given runtime and filename.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190805141323_dashboard_settings {
 private final static String    script_ir = "";


    public static void main(String[] args) {
        try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190805141323_dashboard_settings.rb"));
      } catch (Throwable t) {
          throw rethrow$(t);
      }
    }
              
    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            // Checked exceptions, such as UnsupportedEncodingException from getBytes or a decode
            // failure, escape unwrapped through rethrow$.
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
