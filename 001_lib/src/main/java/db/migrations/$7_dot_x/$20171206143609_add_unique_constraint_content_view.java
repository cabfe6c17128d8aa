/*
 * Decodes a serialized JRuby IR scope held in a string and either runs it in a fresh Ruby runtime
 * from main or returns it for a runtime the caller supplies through loadIR. Any failure is
 * rethrown unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20171206143609_add_unique_constraint_content_view {
    private static final String script_ir = new StringBuilder()
      .append("").toString();

    public static void main(String[] args) {
        try{
            Ruby runtime = Ruby.newInstance();
        // The script path is passed as the scope name here, while loadIR lets the caller choose
        // it.
        IRScope staticScope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20171206143609_add_unique_constraint_content_view.rb");
        runtime.runInterpreter(staticScope);
        }catch (Throwable throwable){sneakyThrow(throwable);}
    }
    public static IRScope loadIR(Ruby runtime, String scope_name){
        try{
            // ISO-8859-1 maps each char below 256 to one byte, so the string's chars become the IR
            // bytes unchanged.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime,script_ir.getBytes("ISO-8859-1"),scope_name);
            return scope;
        }catch (Throwable throwable){throw sneakyThrow(throwable);}

    }
    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
