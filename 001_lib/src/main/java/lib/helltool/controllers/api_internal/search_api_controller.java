/*
 * Decodes the JRuby IR stored in script_ir into a scope: main executes it in its own new runtime,
 * while loadIR hands it back to the runtime it is given.
 */
package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class search_api_controller {
    private static final String script_ir =
"" +
"";

    public static void main(String[] args) {
        try {
            Ruby __runtime = Ruby.newInstance();
            __runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__runtime,script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/api_internal/search_api_controller.rb"));
        } catch (Throwable t$) {
            throw sneakyThrow(t$);
        }
    }

    /**
     * fileName is passed on as the scope's file name, so the caller chooses it instead of the
     * fixed .rb path main uses.
     */
    public static IRScope loadIR(Ruby __runtime, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(__runtime, script_ir.getBytes("ISO-8859-1"), fileName);
         } catch (Throwable t$) {
            throw sneakyThrow(t$);
         }
     }

    /**
     * Throws ex as it is, checked or not, without wrapping it.
     */
    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T
    {throw (T)ex;}
}
