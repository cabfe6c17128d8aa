/*
 * Decodes a Ruby script kept as serialized JRuby IR in a string constant. main decodes it into a
 * new Ruby runtime and runs it; loadIR decodes it against a runtime the caller supplies and
 * returns the scope without running it. Both paths read the same constant and pass every throwable
 * to rethrow$.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200225144847_support_more_general_database_oauth {
    /**
     * ISO-8859-1 turns each char below 256 into one byte of equal value, which keeps the
     * serialized IR byte-exact.
     */
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // This fixed script path names the decoded scope; loadIR lets its caller pick the name
            // instead.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes(StandardCharsets.ISO_8859_1),
                    "db/migrations/7.x/20200225144847_support_more_general_database_oauth.rb"
            ));
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes(StandardCharsets.ISO_8859_1),
                    fileName
            );
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass unwrapped, and the declared return type
        // lets callers write throw.
        throw (T) thrown;
    }
}
