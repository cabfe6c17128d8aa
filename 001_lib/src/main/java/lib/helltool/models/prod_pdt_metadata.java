/*
 * Holds a Ruby script as serialized IR and decodes it into an IRScope with
 * IRRuntimeHelpers.decodeScopeFromBytes. main interprets it in a fresh Ruby runtime under a fixed
 * script path, while loadIR only decodes it for a caller's runtime and name.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class prod_pdt_metadata {
    private static final String script_ir = new StringBuilder()
        .append("")

        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string yields
            // its bytes unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/prod_pdt_metadata.rb"));
        } catch (Throwable t) {
            sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String nameToUse) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), nameToUse);
        } catch (Throwable t) {
            sneakyThrow(t);
            // Never reached, because sneakyThrow always throws; it only gives every path a return
            // value.
            return null;
        }
    }


        // Rethrows any throwable, checked or not, without wrapping it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
