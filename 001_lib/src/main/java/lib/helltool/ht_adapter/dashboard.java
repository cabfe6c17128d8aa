/*
 * Decodes a Ruby script's persisted JRuby IR, held as a string, and either runs it in a new
 * runtime or returns the scope for a caller's runtime. Both paths convert the string with
 * ISO-8859-1 and rethrow failures unchecked.
 */
package lib.helltool.ht_adapter;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard {
        private static final String script_ir = 
"" +
"";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to one byte, keeping values 0–255 unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/ht_adapter/dashboard.rb"));
        } catch (Throwable undeclared$) {
            // The throw only satisfies the compiler, since rethrow$ throws before returning.
            throw rethrow$(undeclared$);
        }
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        try {
            // The given file name labels the decoded scope instead of the fixed path.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), file);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
