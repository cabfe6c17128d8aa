/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new runtime or
 * returns it for a caller's runtime; both paths decode the same bytes and rethrow any failure
 * unchecked.
 */
package zaltara.lib.maestro.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class test_helpers {

/**
 * ISO-8859-1 maps each char below 256 to one byte, so the string round-trips to the stored bytes.
 */
private static final String script_ir = new StringBuilder()
.append("")
.toString();

public static void main(String[] args) {
    try {
        Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/maestro/helltool/test_helpers.rb"));
    } catch(Throwable throwable) {throw sneakyThrow(throwable);}
}

public static IRScope loadIR(Ruby runtime, String scriptName) {
    try {
        // Unlike main, the caller supplies both the runtime and the script name.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch(Throwable throwable) {throw sneakyThrow(throwable);}
}

// Rethrows any throwable unchanged without having to declare checked exceptions.
@SuppressWarnings({"unchecked", "rawtypes"})
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {throw (T) x;}
}
