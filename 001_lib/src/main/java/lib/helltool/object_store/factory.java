/*
 * Turns a serialized JRuby IR scope held in a string back into an IRScope, either running it at
 * once in a fresh Ruby runtime or returning it to a caller through loadIR.
 */
package lib.helltool.object_store;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class factory {
  /**
   * Read back with ISO-8859-1, which maps each char from 0 to 255 to the byte of the same value.
   */
  private static final String script_ir = """
""";
    
  public static void main(final String[] args) {
    try {
      final Ruby ruby = Ruby.newInstance();
      // Uses a fixed file name, unlike loadIR, which takes the name from its caller.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), "lib/helltool/object_store/factory.rb"));
    } catch (Throwable undeclared$) {
      // Checked throwables pass out unchanged instead of being wrapped.
      throw rethrow$(undeclared$);
    }
  }
  
  public static IRScope loadIR(final Ruby ruby, final String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), fileName);
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
    // The cast is erased, so the original throwable is thrown; the return type only lets callers
    // write throw, and this method never returns.
    throw (T) thrown;
  }
}
