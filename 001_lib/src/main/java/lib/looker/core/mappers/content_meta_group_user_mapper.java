/*
 * Keeps a serialized Ruby IR script as a string; main decodes and interprets it in a fresh JRuby
 * runtime, and loadIR decodes it into an IRScope for an existing runtime under the caller's file
 * name.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class content_meta_group_user_mapper {
  private static final String scriptIr = new StringBuilder()
    .append("")
    .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/content_meta_group_user_mapper.rb"));
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    try {
      // Encoding as ISO-8859-1 turns each char back into a single byte with the same value.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
      // sneakyThrow never returns normally; the throw only lets this method compile without a
      // return value.
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable without the compiler requiring it to be declared or caught.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
