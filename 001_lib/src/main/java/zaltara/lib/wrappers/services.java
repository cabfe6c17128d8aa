/*
 * Decodes serialized JRuby IR held in a string constant. main runs it in a fresh runtime, and
 * loadIR returns it for a caller's runtime. Both turn the string into bytes with ISO-8859-1, which
 * maps each char to one byte, and both rethrow failures unchecked.
 */
package zaltara.lib.wrappers;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class services {
  private static final String script_ir =
  "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), "jvm-modules/lib/wrappers/services.rb"));
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // The caller's fileName labels the decoded scope, unlike main's fixed path.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), fileName);
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast is erased, so the original throwable escapes as is; the return type only lets
    // callers write throw.
    throw (T) thrown;
  }

}
