/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a fresh Ruby
 * runtime from main or hands it to a caller through loadIR. Both paths use ISO-8859-1 bytes and
 * pass failures through rethrow.
 */
package lib.helltool.persistent_table;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class connected_database {
  private static final String script_ir = (
      ""
  );

  public static void main(String[] args) {
      try {
          Ruby ruby = Ruby.newInstance();
          // The file name here is fixed to the Ruby source path, while loadIR takes it from its
          // caller.
          ruby.runInterpreter(
              IRRuntimeHelpers.decodeScopeFromBytes(
                  ruby, script_ir.getBytes("ISO-8859-1"),
                  "lib/helltool/persistent_table/connected_database.rb"
              )
          );
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
      try {
          // ISO-8859-1 maps each char below 256 to exactly one byte.
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby,
              script_ir.getBytes("ISO-8859-1"), filename);
      } catch (Throwable t) {
          throw rethrow(t);
      }
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
  }
}
