/*
 * Decodes a serialized JRuby IR script from a Latin-1 string into an IRScope, then main runs it in
 * a fresh Ruby runtime while loadIR returns it to the caller; both rethrow any failure unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200331155227_sso_config_add_groups_options {
private static final String script_ir = new StringBuilder("")
.toString();

public static void main(String[] args) {
try {
Ruby ruby = Ruby.newInstance();
// ISO-8859-1 maps each char up to 255 to one byte, so the string's chars pass through as IR bytes
// unchanged.
IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200331155227_sso_config_add_groups_options.rb");
ruby.runInterpreter(scope);
} catch (Throwable thrown) {
throw rethrow$(thrown);
}
}

/**
 * Unlike main, the caller supplies the runtime and the file name given to the decoded scope, and
 * nothing is run here.
 */
public static IRScope loadIR(Ruby ruby, String file) {
try {
return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
} catch (Throwable thrown) {
throw rethrow$(thrown);
}
}

// Rethrows any throwable unchanged without declaring checked exceptions.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
throw (T) thrown;
}
}
