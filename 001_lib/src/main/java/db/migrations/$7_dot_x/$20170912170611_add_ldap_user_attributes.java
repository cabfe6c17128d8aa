/*
 * Holds one Ruby script as JRuby IR in script_ir. main decodes it and interprets it in a new Ruby
 * runtime. loadIR decodes it against an existing runtime and returns the scope without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170912170611_add_ldap_user_attributes {
  private static final String script_ir = (
      ""
  );

  public static void main(final String[] args) {
    try {
      final Ruby runtime = Ruby.newInstance();
      final IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime,
          script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170912170611_add_ldap_user_attributes.rb");
      runtime.runInterpreter(scope);
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      final IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
      return scope;
    } catch (final Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Erasure makes the cast to T unchecked, so any Throwable, checked or not, propagates as is. The
   * return type only lets callers write throw, which ends their path there.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
