/*
 * Decodes the serialized JRuby IR in script_ir, either running it in a new runtime or returning it
 * for the caller's runtime; failures are rethrown unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20120906033200_add_mail_to_list {
    private static final String script_ir =
            new StringBuilder().append("")
                    .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, so the string's chars come back as the same
            // byte values.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20120906033200_add_mail_to_list.rb"));
        } catch (Throwable t) {
            throw $sneaky$throw(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable t) {
            throw $sneaky$throw(t);
        }
    }

    /**
     * Casting to the inferred T lets checked exceptions escape undeclared; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException $sneaky$throw(Throwable ex) throws T {
        throw (T) ex;
    }
}
