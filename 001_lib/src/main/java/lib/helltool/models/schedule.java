/*
 * Holds a Ruby script's serialized IR in a string and decodes it into a JRuby scope, which main
 * runs in a new runtime and loadIR returns to a caller's runtime.
 */
package lib.helltool.models;

public class schedule {
  private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the decoder gets the string's chars back as
      // exact bytes.
      ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/schedule.rb"));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  /**
   * Decodes the same bytes into the caller's runtime without running them, labelling the scope
   * with the given file name.
   */
  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String fileName) {
    try {
      return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
