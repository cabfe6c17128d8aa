/*
 * Decodes a serialized JRuby IR scope stored in script_ir and either runs it or returns it. main
 * starts a fresh Ruby runtime and interprets the scope under its .rb path, while loadIR decodes
 * the same bytes against the caller's runtime.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_action_form_select_option_mapper {
    private static final String script_ir = new StringBuilder()
.append("")
.toString();
    
    public static void main(String[] args) {
        try{Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/data_action_form_select_option_mapper.rb"));}catch(Throwable cte){throw rethrow(cte);}
    }

    public static IRScope loadIR(Ruby ruby, String ir_id) {
        // Only decodes: the caller supplies the runtime and scope id and decides whether to run
        // the returned IRScope.
        try{return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), ir_id);}catch(Throwable cte){throw rethrow(cte);}
    }
    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
private static  <T extends Throwable> RuntimeException rethrow(Throwable cte) throws T {
    throw (T) cte;
}
}
