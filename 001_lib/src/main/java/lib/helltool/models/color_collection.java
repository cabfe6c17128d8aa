/*
 * Rebuilds a serialized Ruby IR scope from a string using JRuby. `main` runs it in a new runtime,
 * and `loadIR` returns it for a caller's runtime. Both paths read the string as ISO-8859-1 bytes
 * and rethrow any failure unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class color_collection {
  /**
   * Bytes are held as chars. ISO-8859-1 maps each char back to exactly one byte, so decoding
   * depends on that charset.
   */
  private static final String script_ir = ""
    ;

    public static void main(String[] args) {
    try {
        // Each run gets its own runtime, sharing no state with others.
        Ruby ruby = Ruby.newInstance();
        // The fixed path becomes the decoded scope's source file name.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/color_collection.rb"));
  } catch (Throwable t) { throw t instanceof RuntimeException ? (RuntimeException)t : __jruby_sneaky_throw(t); }
  }

  /**
   * Decodes only, without running, under the caller's runtime and file name.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
  try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
  } catch (Throwable t) { throw t instanceof RuntimeException ? (RuntimeException)t : __jruby_sneaky_throw(t); }
  }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException __jruby_sneaky_throw(Throwable t) throws T {
         // Erasure makes this cast unchecked, so the original throwable propagates unchanged.
         throw (T)t;
    }
  }
