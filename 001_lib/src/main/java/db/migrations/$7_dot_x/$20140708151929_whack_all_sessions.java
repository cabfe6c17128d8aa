/*
 * Decodes an embedded JRuby IR script into an IRScope; main runs it standalone in a newly created
 * runtime, and loadIR returns it unexecuted so another runtime can run it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140708151929_whack_all_sessions {
    private static final String script_ir = (
        "");

    public static void main(String[] args) {
        // rethrow never returns; writing throw before it tells the compiler this path ends, and
        // any decode or run failure leaves main with its original type.
        try {
            Ruby ruby  = Ruby.newInstance();
            ruby.runInterpreter(
            IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140708151929_whack_all_sessions.rb"));
        } catch(Throwable e) {throw rethrow(e);}
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try{return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);}catch(Throwable $ex){throw rethrow($ex);}
    }

    // Rethrows any throwable unchanged, checked ones included, without wrapping.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
