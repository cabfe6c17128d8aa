package lib.helltool.helpers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class projects_helper {

    private static final String script_ir = "";

    public static void main(String[] args){
        try{
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/helpers/projects_helper.rb"));
        }
        catch(Throwable __t__) {
            throw sneakyThrow(__t__);
        }
    }

    public static IRScope loadIR(Ruby ruby, String path) {
        try{
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), path);
        }
        catch(Throwable __t__) {
            throw sneakyThrow(__t__);
        }
    }

    // Rethrows any throwable unchanged, bypassing checked-exception declarations.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
        throw (T) x;
    }

}
