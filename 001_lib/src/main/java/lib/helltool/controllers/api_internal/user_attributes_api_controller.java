package lib.helltool.controllers.api_internal;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class user_attributes_api_controller {
    private static final String script_ir = new StringBuilder()
        .append("").toString();
    /**
     * Main method
     * @param args command-line args
     */
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
                    "lib/helltool/controllers/api_internal/user_attributes_api_controller.rb"));
        } catch (Throwable t) { throw sneakyThrow(t); }
    }
    
    /**
     * Load the IR for the script
     * @param runtime the JRuby runtime
     * @param filename the file name given to the decoded scope
     * @return IRScope the IRScope
     */
    public static IRScope loadIR(Ruby runtime, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"),
                filename);
        } catch (Throwable t) { throw sneakyThrow(t); }
    }
    
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
