package lib.helltool.conditional_alerts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * JRuby IR for HellTool path: lib/helltool/conditional_alerts/alerts_email
 */
public class alerts_email {

    private static final String script_ir =
        ""
    ;

    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();

            // Execute the compiled IR for this file
            IRScope staticScope =
                IRRuntimeHelpers.decodeScopeFromBytes(
                    runtime,
                    script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/conditional_alerts/alerts_email.rb"
                );
            runtime.runInterpreter(staticScope);

        } catch (Throwable t) {
            // Re-throw as unchecked
            throw sneakyThrow(t);
        }
    }

    /**
     * Provide a way for other JRuby classes to load this IR
     * without executing it automatically.
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                runtime,
                script_ir.getBytes("ISO-8859-1"),
                filename
            );
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
