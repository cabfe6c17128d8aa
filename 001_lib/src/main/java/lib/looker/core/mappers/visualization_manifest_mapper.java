/*
 * Turns a serialized JRuby IR scope, held as a string, back into a runnable scope. main decodes it
 * under this mapper's .rb path and interprets it in a new runtime, while loadIR decodes it for a
 * caller's runtime and file name without running it.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class visualization_manifest_mapper {
  private final static String script_ir = new StringBuilder ()
                                .append ("")

                                .toString ();
  public static void main (String args[]) {
    try {
      final Ruby runtime = Ruby.newInstance();

      // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the string's chars become the
      // encoded bytes.
      runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/visualization_manifest_mapper.rb"));
    } catch (Throwable t) {throw rethrow(t);}
    }

public static org.jruby.ir.IRScope loadIR(Ruby runtime, String file){
      try {
          return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
       } catch ( Throwable t) {throw rethrow(t);}
   }
 // Rethrows any throwable unchecked, without wrapping it
 private static <T extends Throwable> RuntimeException rethrow( Throwable t) throws T{throw (T)t;}
}
