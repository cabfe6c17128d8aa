/*
 * Decodes a JRuby IR scope from the bytes of an embedded string, either running it in a new
 * runtime (main) or returning it for the caller's runtime (loadIR). Both paths take ISO-8859-1
 * bytes, one byte per char, and rethrow any failure unchecked through sneakyThrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170810133625_create_merge_query_result_maker_tables {
  private static final String script_ir = new StringBuilder()
  .append("").toString();
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // The scope is labeled with a fixed .rb path, since main has no caller to supply one.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170810133625_create_merge_query_result_maker_tables.rb"));
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      // The caller's runtime and file name are used here, and the decoded scope is returned
      // without being run.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
    }
    catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  // Rethrows any throwable unchecked; the return type only lets callers write "throw".
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
