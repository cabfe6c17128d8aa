package lib.helltool.ht.dialects;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_dialect_bigquery_base {
private static final String script_ir=new StringBuilder()
.append("")
.append("")
.toString();

public static void main (String[] args) {
try {
Ruby ruby = Ruby.newInstance();
IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/ht_dialect_bigquery_base.rb");
ruby.runInterpreter(scope);
} catch (Throwable t) {
throw rethrow(t);
}
}

public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String filename) {
try {
return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
} catch (Throwable t) {
throw rethrow(t);
}
}

// Rethrows any throwable, checked or not, without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
throw (T) thrown;
}
}
