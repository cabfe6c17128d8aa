/*
 * Decodes the script_ir text into a JRuby IR scope, which main runs in a fresh runtime and loadIR
 * returns unrun; both use the same bytes and the same rethrow helper.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20151015133550_cache_improvements {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    
    public static void main(final String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char below 256 into exactly one byte, so the text maps back to
            // its bytes one for one.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20151015133550_cache_improvements.rb"));
        }
        catch (final Throwable t) {throw rethrow(t);}
    }
    
    public static IRScope loadIR(final Ruby ruby, final String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        }
        catch (final Throwable t) {throw rethrow(t);}
    }
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {throw (T)throwable;}
}
