/*
 * Runs a Ruby migration script stored as serialized JRuby IR: main decodes the stored bytes and
 * interprets them in a fresh runtime, while loadIR only decodes them for a caller's runtime under
 * the given file name.
 */
package db.migrations.$7_dot_x;

public class $20141204153958_add_refresh_to_dashboard_and_elements {
  private static final String scriptIr = new StringBuilder().append("")
    .toString();

  public static void main(String[] args) {
    try {
      org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
      // ISO-8859-1 turns each char into one byte of equal value, so the string yields the IR bytes
      // unchanged.
      ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20141204153958_add_refresh_to_dashboard_and_elements.rb"));
    } catch(Throwable ret) {
      throw rethrowUnchecked(ret);
    }
  }

  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String fileName) {
    try {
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
