/*
 * Decodes stored JRuby IR bytes into a scope, then either runs it in a new runtime through main or
 * returns it to a caller's runtime through loadIR.
 */
package lib.helltool.controllers.projects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class resource_files_controller {
    private static final String script_ir = ""
    + new StringBuilder()
    + ""
    .toString();
    
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char up to 255 into one byte, so the string's chars reach the
            // decoder unchanged.
            IRScope realScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), 
                "lib/helltool/controllers/projects/resource_files_controller.rb");
            ruby.runInterpreter(realScope);
        } catch (Throwable t) {
            // Failures escape unwrapped, and the throw keyword is only there because sneakyThrow
            // never returns normally.
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName); 
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
