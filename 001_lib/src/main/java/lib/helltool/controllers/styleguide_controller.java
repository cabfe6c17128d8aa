/*
 * Creates a JRuby runtime, decodes the scope stored as bytes in scriptIr under the
 * styleguide_controller.rb name, and interprets it. main builds the runtime before calling loadIR
 * because decoding needs it; errors from either step pass through sneakyThrow unchanged.
 */
package lib.helltool.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

@SuppressWarnings("all")
public class styleguide_controller {
    public static void main(java.lang.String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            IRScope script = loadIR(ruby, "lib/helltool/controllers/styleguide_controller.rb");
            ruby.runInterpreter(script);
        } catch (java.lang.Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static final java.lang.String scriptIr = new StringBuilder()
      .append("").toString();

    public static IRScope loadIR(Ruby ruby, java.lang.String name) {
        try {
            // The serialized IR is kept as an ISO-8859-1 string, one char per byte.
            byte[] bytes = scriptIr.getBytes("ISO-8859-1");
            // No file is read here; the name only goes along with the bytes into
            // decodeScopeFromBytes.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, name);
        } catch (java.lang.Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
