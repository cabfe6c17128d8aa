/*
 * Decodes Ruby interpreter IR embedded as a string into a JRuby scope; main interprets it in a new
 * runtime, while loadIR returns the scope for a caller's runtime and file name, rethrowing
 * failures unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140610101930_add_roles {

private static final String script_ir = 
new StringBuilder("")
.toString();

public static void main(String args[]) {
    try {
        Ruby ruby = Ruby.newInstance();
        // ISO-8859-1 maps each char to exactly one byte, so the string carries the IR bytes
        // unchanged.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20140610101930_add_roles.rb"));
    } catch (Throwable t) {
        sneakyThrow(t);
    }
}

public static IRScope loadIR(Ruby ruby, String file) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
    } catch (Throwable t) {
        // The throw keeps the compiler satisfied that no value-less path exists.
        throw sneakyThrow(t);
    }
}

// Rethrows any throwable without declaring it; never returns normally.
private static <T extends Throwable> RuntimeException sneakyThrow (Throwable e) throws T {
    throw (T)e;
}

}
