/*
 * Rebuilds a stored Ruby IR script as an interpretable scope; main runs it in a new runtime, and
 * loadIR only decodes it for the caller's runtime, naming it scriptPath.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class internal_help_resources {
    private static final String script_ir = new StringBuilder()
  .append("")
  .toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/internal_help_resources.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable t) {sneakyThrow(t);}
    }
    public static IRScope loadIR(Ruby ruby, String scriptPath) {
        try {
            IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptPath);
            return scope;
        } catch(Throwable t) { throw sneakyThrow(t); }
    }
    /**
     * Rethrows any Throwable, checked ones included, without wrapping it; the RuntimeException
     * return type exists only so callers can write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
