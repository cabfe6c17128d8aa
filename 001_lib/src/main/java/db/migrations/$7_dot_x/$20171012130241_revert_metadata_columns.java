/*
 * Same layout as the other migration: one string of encoded JRuby IR, run on its own by main or
 * decoded into an IRScope by loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20171012130241_revert_metadata_columns {
    private static final String scriptIr = new StringBuilder("").toString();
    public static void main(String[] args) {
try {
Ruby ruby = Ruby.newInstance();
ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20171012130241_revert_metadata_columns.rb"));
} catch (Throwable t$) { throw rethrow(t$); }
}
    public static IRScope loadIR(Ruby ruby, String filename) {
try {
return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), filename);
} catch (Throwable t$) { throw rethrow(t$); }
}
    /**
     * The unchecked cast rethrows any Throwable, checked ones too, without wrapping it; the
     * RuntimeException return type lets callers write throw rethrow(t$).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t$) throws T { throw (T) t$; }
}
