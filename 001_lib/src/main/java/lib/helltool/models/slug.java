/*
 * Decodes a stored string into a JRuby IR scope and either runs it in a new runtime from main or
 * hands it to a caller's runtime through loadIR, with both paths rethrowing any failure unchanged.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

@SuppressWarnings("all")
public class slug {
    private static final String script_ir =
        "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte.
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/slug.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        try {
            // The caller's filename labels the scope in place of main's fixed path.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        // The cast is erased, so the original throwable propagates unwrapped.
        throw (T) t;
    }
}
