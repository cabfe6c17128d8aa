/*
 * Turns a serialized JRuby IR string into an executable scope. main decodes it into a new runtime
 * and interprets it, while loadIR decodes it into a runtime the caller supplies. Both send any
 * throwable through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20161112161155_add_filter_position_index {
    /**
     * Each char must be in the range 0–255 so that the ISO-8859-1 encoding used below gives back
     * the stored bytes one for one.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
        
    
    public static void main(String[] args) {
      try {
      Ruby ruby = Ruby.newInstance();

      IRScope ir = IRRuntimeHelpers.decodeScopeFromBytes(ruby,script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20161112161155_add_filter_position_index.rb");


      ruby.runInterpreter(ir);
      } catch (Throwable undeclared$) {
          throw rethrow$(undeclared$);
      }
    }


    /**
     * Decodes but does not run, and labels the scope with the caller's filename rather than the
     * fixed path that main uses.
     */
    public static IRScope loadIR(Ruby ruby, String filename){
        try {
        IRScope ir = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        return ir;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
