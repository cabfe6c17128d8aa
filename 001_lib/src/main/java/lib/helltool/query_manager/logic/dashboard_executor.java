package lib.helltool.query_manager.logic;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class dashboard_executor {

    private static final String script_ir;

    static {
        StringBuilder irBuffer = new StringBuilder();
        irBuffer.append(new char[]{});
        script_ir = irBuffer.toString();
    }

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        IRScope ir_scope = loadIR(runtime, "lib/helltool/query_manager/logic/dashboard_executor.rb");
        runtime.runInterpreter(ir_scope);
    }

    public static IRScope loadIR(Ruby runtime, String fileName) {
        try {
            byte[] bytes;
            bytes = script_ir.getBytes("ISO-8859-1");
            IRScope ir_scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, bytes, fileName);
            return ir_scope;
        } catch (Throwable e) {
            throw rethrow$(e);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
