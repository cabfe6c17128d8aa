/*
 * Runs a Ruby script stored as serialized JRuby IR. main decodes the stored bytes into a scope and
 * interprets it in a new runtime. loadIR decodes the same bytes for a caller's runtime and
 * filename. Both pass failures through rethrow.
 */
package lib.helltool.persistent_table;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class common {

    /**
     * Each char must lie in 0–255 so the ISO-8859-1 conversion yields the exact serialized bytes.
     */
    private static final String script_ir =
            "" +
    "";

    public static void main(String[] args) {
        try {

            Ruby runtime = Ruby.newInstance();

            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes(StandardCharsets.ISO_8859_1),
                    "lib/helltool/persistent_table/common.rb"
            ));
        } catch (Throwable e) {
            // Written as a throw so no return is needed after it.
            throw rethrow(e);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes(StandardCharsets.ISO_8859_1),
                    filename
            );
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so any throwable passes through without a ClassCastException.
        throw (T) thrown;
    }
}
