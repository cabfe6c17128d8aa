/*
 * Decodes a serialized JRuby IR scope from script_ir and either runs it in a fresh runtime or
 * returns it to the caller.
 */
package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class algebra {
      private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

      public static void main(String[] args) {
        try {
          Ruby ruby = Ruby.newInstance();
          // ISO-8859-1 maps each char to exactly one byte, as the decoder expects.
          ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/wrappers/algebra.rb"));
        } catch (Throwable throwable) {
          // rethrow$ never returns; the throw keyword only lets Java accept that the block ends
          // here.
          throw rethrow$(throwable);
        } 
      }

      public static IRScope loadIR(Ruby ruby, String string) {
        try {
          // The given string becomes the scope's file name, and decoding repeats on every call.
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), string);
        } catch (Throwable throwable) {
          throw rethrow$(throwable);
        } 
      }

      // Rethrows any throwable unchecked, without wrapping it.
      private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
      }
    
}
