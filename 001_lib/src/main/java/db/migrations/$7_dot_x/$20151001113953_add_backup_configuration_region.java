/*
 * Holds JRuby IR in script_ir and decodes it into an IRScope, which main executes in a new Ruby
 * runtime and loadIR hands back under the caller's file name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151001113953_add_backup_configuration_region {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(final String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      // Each char becomes one byte under ISO-8859-1, and the fixed .rb path names the decoded
      // scope.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151001113953_add_backup_configuration_region.rb"));
    } catch(final Throwable e) {
  sneakyThrow(e);
}
  }

  public static IRScope loadIR(final Ruby ruby, final String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(final Throwable e) {
  sneakyThrow(e);
// Unreachable, since sneakyThrow always throws; it exists only so the method has a return.
return null;
}
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(final Throwable error) throws T {
    throw (T) error;
  }
}
