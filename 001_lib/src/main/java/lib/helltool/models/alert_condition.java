/*
 * Runs a Ruby script from its serialized JRuby IR, embedded as a string constant: main creates a
 * runtime, loadIR decodes the bytes into a scope under the given path, and the interpreter
 * executes it.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class alert_condition {
    private static final String script_ir = (""
);
    public static void main(String[] args) {
        Ruby ruby;
        try {
            ruby = Ruby.newInstance();
            ruby.runInterpreter(loadIR(ruby, "lib/helltool/models/alert_condition.rb"));
        } catch (Throwable e) {
            // rethrowUnchecked throws itself, so this outer throw only satisfies the compiler.
            throw rethrowUnchecked(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String path) {
        try {
            IRScope irScope;
              // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the encoded bytes
              // match the embedded data.
              irScope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), path);
            return irScope;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without having to declare checked exceptions.
    private static<T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T)t;
    }    
}
