/*
 * Turns the serialized interpreter data held in script_ir into a JRuby IRScope: main runs it in a
 * new runtime under a fixed script path, while loadIR only decodes it for a runtime and file name
 * the caller passes in.
 */
package lib.helltool.looker_minus_lang.manifest;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_marketplace_lock {
   private static final String script_ir = new StringBuilder("").toString();

   public static void main(String[] parg) {
      try {
         Ruby ruby = Ruby.newInstance();
         // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the chars
         // come back as the bytes they stand for.
         ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/looker-lang/manifest/project_marketplace_lock.rb"));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static IRScope loadIR(Ruby ruby, String parg) {
      try {
         return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), parg);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable unchecked; the return type only lets callers write "throw".
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
