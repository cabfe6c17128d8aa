/*
 * Decodes an embedded string of serialized JRuby IR into a scope by reading it as ISO-8859-1
 * bytes; main interprets that scope in a fresh runtime, while loadIR returns it for the caller's
 * runtime under the given scope name.
 */
package lib.helltool.scheduler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class webhook {
    private final static String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.
                decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/scheduler/webhook.rb"));
        } catch (Throwable thrown) {
            // rethrow never returns normally, so this throw only satisfies Java's flow rules while
            // checked exceptions escape undeclared.
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby runtime, String scopeName) {
        try {
            return IRRuntimeHelpers.
                decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
