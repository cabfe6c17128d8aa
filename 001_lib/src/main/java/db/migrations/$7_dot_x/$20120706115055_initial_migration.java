/*
 * Holds a serialized JRuby IR scope for one migration script, and either runs it in a fresh
 * runtime or gives the decoded scope to a caller's runtime; both paths decode the same stored
 * bytes and pass any failure up unwrapped.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120706115055_initial_migration {
    /**
     * Read back through ISO-8859-1, so each char becomes one byte.
     */
    private static final String script_ir = new StringBuilder()
		.append("")
		.toString();

    public static void main(String[] args) {
  	  try {
  	    Ruby ruby = Ruby.newInstance();
  	    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120706115055_initial_migration.rb"));
  	  } catch (Throwable thrown) {
  	    // Written as a throw so the compiler sees this branch end; rethrow itself never returns.
  	    throw rethrow(thrown);
  	  }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
  	  try {
  	    return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
  	  } catch (Throwable thrown) {
  	    throw rethrow(thrown);
  	  }
    }

    // Rethrows any throwable, checked or not, without wrapping or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  	  throw (T) thrown;
    }
  }
