/*
 * Holds a migration as serialized JRuby IR and executes it: main creates a new Ruby runtime and
 * interprets the decoded scope, and loadIR returns the decoded scope for a runtime supplied by the
 * caller, named by fileName.
 */
package db.migrations.$7_dot_x;

public class $20141208101417_bigger_event_attributes {
  private static final String scriptIr = new StringBuilder().append("")
    .toString();

  public static void main(String[] args) {
    try {
      org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
      ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20141208101417_bigger_event_attributes.rb"));
    } catch(Throwable ret) {
      throw rethrowUnchecked(ret);
    }
  }

  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String fileName) {
    try {
      // Any decoding failure, checked or not, leaves through rethrowUnchecked rather than being
      // wrapped.
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable ret) {
      throw rethrowUnchecked(ret);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable threwException) throws T {
    throw (T)threwException;
  }
}
