/*
 * Stores a Ruby migration as serialized JRuby IR and offers two entry points that share it. main
 * creates its own Ruby runtime, decodes the bytes and interprets them, while loadIR decodes them
 * for a supplied runtime and file name without running anything.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190724113633_add_marketplace_installation_metadata_to_project_state {
  private static final String script_ir =
"";
  public static void main(String[] args) {try {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190724113633_add_marketplace_installation_metadata_to_project_state.rb"));
  } catch (Throwable e) {throw rethrowUnchecked(e);}}

  
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // A new scope is decoded on each call; the fileName argument is passed as the scope's file
      // name.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable e){throw rethrowUnchecked(e);}
  }


        // Rethrows any throwable without declaring it, via an unchecked generic cast.
        private static<T extends Throwable>RuntimeException rethrowUnchecked(Throwable t)throws T{
        // The RuntimeException return is never produced; it lets callers write throw
        // rethrowUnchecked(e) so the catch block ends there.
        throw(T)t;
        }

        
  }
