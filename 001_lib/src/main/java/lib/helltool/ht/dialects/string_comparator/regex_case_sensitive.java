/*
 * Rebuilds a JRuby IR scope from bytes held in a Latin-1 string, then either interprets it in a
 * new runtime from main or hands it back for a caller's runtime through loadIR.
 */
package lib.helltool.ht.dialects.string_comparator;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class regex_case_sensitive {
    private static final String script_ir =
          "";

    public static void main(String[] args) {
      try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes("ISO-8859-1"),
            "lib/helltool/ht/dialects/string_comparator/regex_case_sensitive.rb"
          )
        );
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the stored bytes come back unchanged.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      // rethrow never returns; its return type only lets this line read as a throw statement.
      throw rethrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T{
        throw (T) e;
    }
}
