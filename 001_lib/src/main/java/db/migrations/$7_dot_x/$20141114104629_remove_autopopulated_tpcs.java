/*
 * Decodes a JRuby IR scope stored as a string, then either interprets it in a fresh runtime from
 * main or returns it to a caller that supplies its own runtime and file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20141114104629_remove_autopopulated_tpcs {
    private final static String script_ir = ""
        + "";
    public static void main(String[] args) {
        try {
           Ruby ruby = Ruby.newInstance();
           IRScope tree = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20141114104629_remove_autopopulated_tpcs.rb");
           ruby.runInterpreter(tree);
        } catch(Throwable t) {
           throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
      try {
        // Unlike main, the caller's filename goes to the decoder in place of the fixed path.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      } catch(Throwable t) {
        throw rethrow$(t);
      }
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
