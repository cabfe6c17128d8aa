package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * IR for account_api_controller.rb
 *
 * This file contains serialized Intermediate Representation (IR) code
 * that can be executed by JRuby's IR interpreter.
 */
public class account_api_controller {
    private static final String script_ir = ""+
        "";

    /**
     * Main method that loads and runs the IR instructions
     */
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                                    script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/controllers/api_internal/account_api_controller.rb"
                )
            );
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Load IR from bytes
     *
     * @param ruby JRuby runtime instance
     * @param filePath Path of the script the IR belongs to
     * @return Executable IRScope
     */
    public static IRScope loadIR(Ruby ruby, String filePath) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                            script_ir.getBytes("ISO-8859-1"),
                filePath
            );
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
