/*
 * Holds serialized JRuby IR in script_ir. main decodes it under a fixed .rb file name and
 * interprets it in a new runtime. loadIR decodes it for a runtime and file name the caller
 * supplies, without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20190829145950_alert_condition_applied_filters {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            // Each call to main creates its own runtime, so no state is shared with other
            // runtimes.
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                    script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20190829145950_alert_condition_applied_filters.rb"));
        } catch (Throwable t)  {
            // sneakyThrow never returns; the throw keyword just lets the compiler treat this path
            // as ending.
            throw sneakyThrow(t);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows any throwable without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
