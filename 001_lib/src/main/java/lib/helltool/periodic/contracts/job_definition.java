/*
 * Starts a new JRuby runtime and runs the Ruby script whose scope is decoded from the embedded IR
 * string. loadIR decodes the same string for a caller's runtime and name without running it, and
 * any failure is rethrown unchanged.
 */
package lib.helltool.periodic.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class job_definition {
public static void main(String[] args) {
try {
Ruby runtime = Ruby.newInstance();
// ISO-8859-1 maps chars 0–255 one-to-one to bytes, so the decoder receives the serialized bytes as
// stored.
runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/periodic/contracts/job_definition.rb"));
} catch (Throwable thrown) {
// rethrow$ always throws itself; the throw only satisfies the compiler's return analysis.
throw rethrow$(thrown);
}
}
public static org.jruby.ir.IRScope loadIR(Ruby rt, String name) {
try {
return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), name);
} catch (Throwable thrown) {
throw rethrow$(thrown);
}
}
// Rethrows any throwable, checked or not, without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
// The cast to T is erased, so the original throwable propagates unwrapped.
throw (T) thrown;
}
// Serialized IR of the Ruby script, read as ISO-8859-1 bytes.
private static final String script_ir = "";
}
