/*
 * Loads a serialized JRuby IR scope from a string constant and runs it; main creates a fresh Ruby
 * runtime, decodes the scope through loadIR, then interprets it, rethrowing any failure unchecked.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150206131751_new_active_derived_table {
public static IRScope loadIR(Ruby ruby, String fileName) {
try {
// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's chars come back as
// the byte stream the decoder reads.
return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
}
catch (Throwable t) { throw rethrow$(t); }
}

public static void main(String[] args) {
try {
Ruby ruby = Ruby.newInstance();
IRScope irScope0 = loadIR(ruby, "db/migrations/7.x/20150206131751_new_active_derived_table.rb" );
// The scope must be decoded against this same runtime before it is interpreted.
ruby.runInterpreter(irScope0);
}
catch (Throwable t) { throw rethrow$(t); }
}

private static final String script_ir =
"" +
"";

// Throws any Throwable without declaring it as a checked exception.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
throw (T) thrown;
}
}
