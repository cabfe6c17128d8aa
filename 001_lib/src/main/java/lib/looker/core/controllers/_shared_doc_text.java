/*
 * Rebuilds a JRuby IR scope from a serialized string: main decodes it into a new Ruby runtime and
 * interprets it, while loadIR decodes it for a caller's runtime under the given file name.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class _shared_doc_text {
  private static final String script_ir;
  static {
    // script_ir is built once at class load, before main or loadIR can read it.
    StringBuilder buf = new StringBuilder();
    buf.append("");
    script_ir = buf.toString();
  }

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char to one byte, so the string yields its bytes unchanged.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/_shared_doc_text.rb"));
    } catch (Throwable undeclared) {
      // rethrow never returns; this throw only satisfies Java's return checks.
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so it never fails.
    throw (T) thrown;
  }
}
