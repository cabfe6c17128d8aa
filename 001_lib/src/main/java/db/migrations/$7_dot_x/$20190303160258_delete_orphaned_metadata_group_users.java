/*
 * Decodes a serialized JRuby IR scope held in a string and either runs it in a new Ruby runtime
 * from main or returns it to a caller's runtime via loadIR. Both paths decode the same bytes, and
 * any failure escapes unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190303160258_delete_orphaned_metadata_group_users {
  private static final String script_ir =
      "";

  public static void main(String[] args) {
    try {
      final Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 turns each char of the string into exactly one byte, so the bytes reach the
      // decoder one-for-one; the path argument names the scope's source file.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190303160258_delete_orphaned_metadata_group_users.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public static IRScope loadIR(Ruby runtime, String file) {
    try {
      return
              IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
