/*
 * Rebuilds a Ruby IR scope kept in script_ir through JRuby; main decodes and runs it in a fresh
 * runtime under a fixed path, and loadIR decodes it for a caller-supplied runtime and name without
 * running it.
 */
package zaltara;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class check_minus_unsafe_minus_log4j {
    private final static String script_ir =
    new StringBuilder().append("").toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char into one byte, so the decoder sees script_ir's chars
            // unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), "jvm-modules/check-unsafe-log4j.rb"));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            // Any Throwable, checked ones included, escapes unwrapped via rethrow$.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(ISO_8859_1), fileName);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
} // check_minus_unsafe_minus_log4j
