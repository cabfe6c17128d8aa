/*
 * Turns serialized JRuby IR kept in a string into an IRScope, which main runs in a new Ruby
 * runtime and loadIR returns for a caller's runtime.
 */
package lib.helltool.ht.ht_field_date;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_date_week_of_year {
    private static final String script_ir = 
"";
 
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/ht/ht_field_date/ht_field_date_week_of_year.rb"
                )
            );
        } catch (Throwable t) { sneakyThrow(t); }
    } 
 
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name) ;
        } catch (Throwable t) { sneakyThrow(t); }
        // Reached only in form, since sneakyThrow always throws; Java still demands a return here.
        return null;
    }

    /**
     * Rethrows any Throwable unwrapped; the unchecked generic cast spares callers from declaring
     * checked exceptions.
     */
    private static <E extends Throwable> void sneakyThrow(Throwable t) throws E { throw (E) t; }

}
