/*
 * Decodes a serialized JRuby IR scope kept as a string, then either runs it in a new Ruby runtime
 * from main or returns it through loadIR. Both paths read the string as ISO-8859-1 bytes, so each
 * char maps to one byte.
 */
package lib.helltool.ht.dialects.connection_creation_information;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class hive_connection_creation_information {
  private static final String script_ir = new StringBuilder()
  .append("") .toString();

  public static void main(final String[] args) {
    try {
      final org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();

      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
        ruby, script_ir.getBytes("ISO-8859-1"),
        "lib/helltool/ht/dialects/connection_creation_information/hive_connection_creation_information.rb"));

    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
        throw rethrow(t);
}
}

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    // Erasure makes this cast unchecked, so checked exceptions escape too; nothing is ever
    // returned, which lets callers write "throw rethrow(t)".
    throw (T) e;
  }
}
