/*
 * Holds one Ruby script as serialized JRuby IR; main builds its own runtime and interprets the
 * decoded scope, while loadIR only decodes it and leaves running it to the caller.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120829165427_mail_query_paused {

    private static final String script_ir = new StringBuilder()
.append("")
.toString();

    public static void main(String[] args) {
        try {
// A new runtime on each run shares no state with earlier runs, whereas loadIR decodes into
// whatever runtime it is given.
Ruby r = Ruby.newInstance();
r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120829165427_mail_query_paused.rb"));
    } catch (Throwable t) { throw sneakyThrow(t); }
}

public static IRScope loadIR(Ruby r, String filename) {
    try {
return IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {throw sneakyThrow(t);}
}

// Rethrows any throwable, checked or not, without wrapping it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

}
