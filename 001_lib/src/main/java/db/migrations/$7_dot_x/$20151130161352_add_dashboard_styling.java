/*
 * Decodes a JRuby IR scope stored as a string, then either runs it in a new runtime (main) or
 * returns it for a caller's runtime (loadIR).
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class $20151130161352_add_dashboard_styling {
    private static final String script_ir = 
    "";
    
    public static void main(String[] args) {
      try {
        final Ruby ruby = org.jruby.Ruby.newInstance();
        // ISO-8859-1 turns each char into exactly one byte, so the stored IR bytes pass to the
        // decoder unchanged.
        ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151130161352_add_dashboard_styling.rb"));
      } catch (Throwable t) {
        sneakyThrow(t);
      }
    }
  
    public static IRScope loadIR(Ruby ruby, String filename) {
      try {
        return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
      } catch (Throwable t) {
        sneakyThrow(t);
        return null;
      }
    }
  
    /**
     * The cast to T is erased, so checked exceptions escape without a throws clause.
     */
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
      throw (T)t;
    }
  
  }
