package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class oauth_client_app {
    private static final String script_ir = new StringBuilder()

            .append("").toString();

    public static void main(String[] args) {
        try {Ruby runtime = Ruby.newInstance();
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/oauth_client_app.rb"));
        } catch (Throwable t) { throw oauth_client_app.<RuntimeException>sneakyThrow(t); }
    }

    public static IRScope loadIR(Ruby runtime, String name) { try {  return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), name); } catch (Throwable t) { throw oauth_client_app.<RuntimeException>sneakyThrow(t); }}
    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
    }
