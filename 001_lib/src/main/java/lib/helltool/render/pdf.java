/*
 * Rebuilds a serialized JRuby IR scope from an embedded string, then either runs it in a fresh
 * runtime from main or hands it to a caller via loadIR without running it. Both paths decode with
 * ISO-8859-1 and rethrow any failure unchecked.
 */
package lib.helltool.render;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class pdf {
/**
 * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string round-trips back to
 * the serialized bytes.
 */
private static final String script_ir;
static {
    String tmp;
    tmp  = "";
    tmp += "";
    script_ir = tmp;
}


public static void main(String[] args) {
    Ruby runtime;
    try {
        runtime = Ruby.newInstance();
        IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(
            runtime,
            pdf.script_ir.getBytes("ISO-8859-1"),
            "lib/helltool/render/pdf.rb"
        );

        // Runs the scope in the same runtime it was decoded against.
        runtime.runInterpreter(scope);
    } catch (Throwable t) {
        throw sneaky_t(t);
    }
}

/**
 * Decodes the same IR against the caller's runtime, using filename as the scope's file name.
 */
public static IRScope loadIR(Ruby runtime, String filename) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(
            runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
        throw sneaky_t(t);
    }
}

// Rethrows any throwable without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneaky_t(Throwable t) throws T {
    // Generics are erased, so this cast never fails and t itself propagates; the RuntimeException
    // return type only lets callers write throw.
    throw (T) t;
}

}
