/*
 * Decodes a serialized JRuby IR scope held in a string constant, and either interprets it in a
 * fresh runtime or hands it back for a caller-supplied runtime.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class homepage_item_mapper {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string turns back into the
            // original bytes before decoding and running under the .rb path.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),
                    "lib/looker/core/mappers/homepage_item_mapper.rb"));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Decodes the same bytes as main but does not run them, tagging the scope with the caller's
     * file name.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable unwrapped, bypassing checked-exception rules.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // Erasure makes this cast unchecked, so t propagates unchanged and the method never
        // returns normally.
        throw (T) t;
    }
}
