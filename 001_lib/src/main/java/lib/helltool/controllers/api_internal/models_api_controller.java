/*
 * Turns the IR bytes held in script_ir into a JRuby scope: main runs it in a fresh runtime, while
 * loadIR returns it unrun for a caller's runtime under the caller's name.
 */
package lib.helltool.controllers.api_internal;

public class models_api_controller {
    private static final String script_ir =
            "";


    public static void main(String[] args) {
        try {
            org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
            // ISO-8859-1 turns each char below 256 into exactly one byte, so the string yields its
            // bytes one for one.
            ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/models_api_controller.rb"));
        } catch (Throwable t) { throw rethrow(t);}
    }

    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String scriptName) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable t) { throw rethrow(t);}
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
