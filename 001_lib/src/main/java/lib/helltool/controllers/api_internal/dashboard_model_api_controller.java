/*
 * Stores a JRuby IR script as a string. main decodes it into a new runtime and runs it under a
 * fixed Ruby file name, and loadIR returns the decoded scope without running it.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_model_api_controller {
    private static final String script_ir = new StringBuilder()

.append("")

.toString();

    public static void main(String[] args) {
        try{
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/dashboard_model_api_controller.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
            }
        }
        
        public static IRScope loadIR (Ruby ruby, String fileName){
        try{
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
            }
        }

    /**
     * The unchecked cast lets any Throwable, checked ones included, pass up without wrapping.
     * Callers write throw so the compiler treats the catch branch as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
