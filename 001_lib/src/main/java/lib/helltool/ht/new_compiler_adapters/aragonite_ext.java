/*
 * Decodes a serialized JRuby IR scope kept in a string, either running it in a fresh runtime from
 * main or returning it from loadIR for a caller's runtime; failures on either path are rethrown as
 * they are, without wrapping.
 */
package lib.helltool.ht.new_compiler_adapters;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class aragonite_ext {

  private final static String script_ir = new StringBuilder("")
    .toString();

  public static void main(String[] args) {
    final String filename = "lib/helltool/ht/new_compiler_adapters/aragonite_ext.rb";
    Ruby ruby = Ruby.newInstance();

    try {
      // ISO-8859-1 maps each char to exactly one byte of the same value, so the string carries the
      // IR bytes unchanged.
      final byte[] script_bytes = script_ir.getBytes("ISO-8859-1");
      IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_bytes, filename);
      ruby.runInterpreter(staticScope);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      final byte[] script_bytes = script_ir.getBytes("ISO-8859-1");
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_bytes, filename);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Throws any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
