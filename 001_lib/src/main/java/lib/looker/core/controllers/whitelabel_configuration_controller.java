/*
 * Stores a serialized JRuby IR script as a Latin-1 string and decodes it into an IRScope, either
 * running it in a new Ruby runtime through main or handing it to a caller through loadIR.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class whitelabel_configuration_controller {

    private static final String script_ir;

    static {
        StringBuilder jrubyScript = new StringBuilder();
            jrubyScript.append("");

        script_ir = jrubyScript.toString();
    }

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the stored bytes come
        // back unchanged.
        try {ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/whitelabel_configuration_controller.rb"));}
        catch (Throwable e) {throw sneakyThrow(e);}
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);}
        catch (Throwable e) {throw sneakyThrow(e);}
    }

    /**
     * The cast to E is erased, so checked exceptions escape unwrapped and undeclared; the return
     * type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable e) throws E {throw (E) e;}
}
