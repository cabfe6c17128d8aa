package lib.helltool.models.encrypted;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class credentials_google {
    private static final String script_ir =
        ""
        + "";
    
    public static void main(String[] args) {
        try {
            // Get a runtime
            Ruby ruby = Ruby.newInstance();
            // Decode the IR code into a tree of scopes
            IRScope topIRScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/encrypted/credentials_google.rb");
            // Run the main scope
            ruby.runInterpreter(topIRScope);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
