/*
 * Decodes a serialized JRuby IR script held in a string back into an IRScope through
 * IRRuntimeHelpers.decodeScopeFromBytes. main runs the decoded scope in a fresh Ruby runtime,
 * while loadIR only decodes it into the caller's runtime under the given file name.
 */
package lib.helltool.object_store;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class datadog_datashelf_decorator {
    private static final String script_ir = ""
        + ""
        + "" ;

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to the byte of the same value, so the string
            // yields its bytes unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/object_store/datadog_datashelf_decorator.rb"));
        } catch (Throwable e) {
            // Declaring a RuntimeException return lets the call follow throw, so the method needs
            // no return, while the original throwable propagates as is.
            throw sneakyThrow(e);
        }
    }

    public static IRScope loadIR(Ruby ruby, String simpleIRFileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), simpleIRFileName);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it cannot fail.
        throw (T) thrown;
    }
}
