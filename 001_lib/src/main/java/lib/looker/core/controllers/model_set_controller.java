/*
 * Decodes a JRuby IR scope from a string constant, either interpreting it in a new runtime from
 * main or returning it from loadIR for a caller's runtime and file name, with every failure
 * rethrown unchecked.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class model_set_controller {

    private static final String script_ir =
              "";

    static public void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the string reaches the
            // decoder byte for byte.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/model_set_controller.rb"));
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws E {
        throw (E)ex;
    }

}
