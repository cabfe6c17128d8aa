/*
 * Holds a serialized JRuby IR script as a string and decodes it into an IR scope, which main runs
 * in a new runtime and loadIR returns for a caller's runtime and script name.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200113101616_drop_duplicate_indexes {

/**
 * Both methods read it as ISO-8859-1, which turns each char into a single byte.
 */
private static final String script_ir = String.join(
    "",
""
);

public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(
            IRRuntimeHelpers.decodeScopeFromBytes(
                ruby,
                script_ir.getBytes("ISO-8859-1"),
                "db/migrations/7.x/20200113101616_drop_duplicate_indexes.rb"
            )
        );
    } catch (Throwable undeclared) {
        throw rethrow$(undeclared);
    }
}

/**
 * Any decoding failure leaves unwrapped through rethrow$.
 */
public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes("ISO-8859-1"),
            scriptName
        );
    } catch (Throwable undeclared) {
        throw rethrow$(undeclared);
    }
}

// Rethrows any throwable unchecked, without wrapping it.
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
}

}
