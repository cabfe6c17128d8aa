/*
 * Decodes a JRuby IR scope from the serialized string, then runs it in a new runtime from main or
 * hands it to a caller's runtime from loadIR.
 */
package zaltara.lib.log.messages;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class text_message {
    private static final String script_ir;

    static {
        String script_ir_0 = "";
        script_ir = script_ir_0;
    }

    public static void main(String[] args) {
        Ruby __ruby__ = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char into one byte, giving back the serialized bytes
            // unchanged.
            IRScope __scope__ = IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/log/messages/text_message.rb");
            __ruby__.runInterpreter(__scope__);
        } catch (Throwable t) {
            // The declared return type lets this be a throw statement; rethrow$ never returns.
            throw rethrow$(t);
        }
    }

    public static IRScope loadIR(Ruby __ruby__, String classPath) {
        try {
            // Only decodes; the caller runs the scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), classPath);
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
