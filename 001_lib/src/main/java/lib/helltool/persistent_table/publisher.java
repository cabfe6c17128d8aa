/*
 * Runs or loads a Ruby script stored as serialized JRuby IR bytes. main builds a fresh runtime,
 * decodes the bytes into a scope and interprets it, while loadIR decodes them for a caller's
 * runtime and file name.
 */
package lib.helltool.persistent_table;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class publisher {
    private static final String script_ir = 
            ""
        ;
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, keeping the bytes
            // unchanged.
            ruby.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/persistent_table/publisher.rb")
            );
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes the embedded IR of this script under the given file name
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    fileName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so the throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
