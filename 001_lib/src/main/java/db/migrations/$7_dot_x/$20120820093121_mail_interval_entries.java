/*
 * Runs or hands out one Ruby script kept as serialized JRuby IR: main decodes it under a fresh
 * runtime and interprets it, while loadIR decodes the same bytes for a runtime and file name the
 * caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120820093121_mail_interval_entries {

    /**
     * Kept as a String, and ISO-8859-1 maps each char back to exactly one byte, so the decoded
     * bytes match what was stored.
     */
    private static final String script_ir = new StringBuilder()
.append("")
.toString();

    public static void main(String[] args) {
        try {
Ruby r = Ruby.newInstance();
r.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(r, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120820093121_mail_interval_entries.rb"));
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
