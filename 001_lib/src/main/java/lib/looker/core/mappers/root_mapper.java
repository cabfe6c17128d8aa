/*
 * Decodes a Ruby script stored as serialized JRuby IR in a static string, then either runs it or
 * returns it. main builds a new runtime and interprets the decoded scope under a fixed file name.
 * loadIR instead decodes into the caller's runtime, under the caller's file name.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class root_mapper {
    private static final String script_ir;

    public static void main(final String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            __ruby__
                .runInterpreter(
                    IRRuntimeHelpers
                        .decodeScopeFromBytes(
                            __ruby__,
                            script_ir.getBytes("ISO-8859-1"),
                            "lib/looker/core/mappers/root_mapper.rb"
                        )
                );
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the
            // string carries the IR bytes unchanged into the decoder.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        
script_ir = new StringBuilder()
                
.append("")
        .toString();
    }
}
