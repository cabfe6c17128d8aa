/*
 * Decodes the Ruby IR stored in script_ir into a JRuby scope; main runs it in a fresh runtime,
 * while loadIR only returns the scope, named by fileName, for the caller to run.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_webhook_payload_scheduled_plan {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public data_webhook_payload_scheduled_plan() {
    }

    public static void main(String[] ss) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/data_webhook_payload_scheduled_plan.rb"));
        } catch (Throwable t) { throw rethrow(t); }
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            // Each call decodes the string again; no scope is kept between calls.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Returns RuntimeException only so callers can write throw rethrow(t) for flow analysis; it
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
