package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class configuration {
    private static final String script_ir = new StringBuilder().append("").toString( );

    public static void main(String[] args) {
        Ruby __ruby__ = Ruby.newInstance();
        try { __ruby__.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/wrappers/configuration.rb")); } 
        catch (Throwable th) { throw rethrow(th); }
      }

    public static IRScope loadIR(Ruby ruby, String fileName) {
        try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName); } 
        catch (Throwable th) { throw rethrow(th); }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
