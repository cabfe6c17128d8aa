/*
 * Holds a Ruby script's intermediate representation as text and decodes it with JRuby, either
 * running it in a new runtime or returning the decoded scope to a caller's runtime; both paths
 * read the same bytes and rethrow failures unchecked.
 */
package lib.helltool.models.encrypted;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_attribute_group_value {

private static final String script_ir = new StringBuilder()
.append(
        ""
).toString();

public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();
                // ISO-8859-1 turns each char into exactly one byte, so the stored text yields its
                // bytes unchanged.
                ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/encrypted/user_attribute_group_value.rb"));
    } catch(Throwable t) {throw rethrow$(t); }
}

public static IRScope loadIR(Ruby ruby, String scopeName) {
    try {
        // Here the caller supplies the runtime and scope name, and the scope is only decoded, not
        // run.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scopeName);
    } catch(Throwable t) {throw rethrow$(t);}
}

// Rethrows any throwable unchecked, without wrapping it.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
}
}
