/*
 * Keeps a serialized JRuby IR script that main executes in a newly created Ruby runtime, while
 * loadIR decodes it into an IRScope for a runtime and scope name the caller provides. Errors from
 * decoding or running escape unwrapped, since rethrow throws the original throwable.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20180407121511_add_strict_sameorigin_to_embed_config {
    /**
     * Read through ISO-8859-1, where each char below 256 maps to one byte of the same value.
     */
    private static final String scriptIr = new StringBuilder()
                .append("")
                .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), "db/migrations/7.x/20180407121511_add_strict_sameorigin_to_embed_config.rb"));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scopeName) {
        try {
            // Unlike main, this only decodes and returns the scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), scopeName);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
