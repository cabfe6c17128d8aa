/*
 * Starts a JRuby runtime, decodes a serialized IR scope held in an embedded string, and interprets
 * it; main creates the runtime, loadIR decodes against it, and any failure is rethrown unchecked.
 */
package lib.helltool.ht.query_manager.data_access;

public class main {
   public static void main(String[] args) {
      try {
         org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
         org.jruby.ir.IRScope script = main.loadIR(runtime, "lib/helltool/ht/query_manager/data_access/main.rb");
         runtime.runInterpreter(script);

      } catch (Throwable e) {
         // sneakyThrow always throws, so this throw only satisfies the compiler.
         throw sneakyThrow(e);
      }
   }

   public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String scriptName) {
      try {
         // ISO-8859-1 turns each character 0–255 into the one byte of equal value.
         return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   // Rethrows any throwable without declaring it as checked.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T { throw (T) ex; }

   private static final String script_ir =
      "" +
      "" +
      "";
}
