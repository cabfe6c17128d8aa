/*
 * Decodes a serialized JRuby IR scope kept in a string. main runs that scope in a new runtime
 * under a fixed Ruby path, and loadIR decodes it for a caller's runtime and file. Failures from
 * either are rethrown unchanged.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class custom_welcome_email {
    private static final String script_ir = new StringBuilder()
    .append("")
    .toString();
    public static void main(String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to the byte of the same value, one byte per
            // char.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime,
                script_ir.getBytes("ISO-8859-1"),
                "lib/helltool/models/custom_welcome_email.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby _runtime, String file) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(_runtime,
                script_ir.getBytes("ISO-8859-1"), file );
        } catch (Throwable t) {
            // The throwable propagates as is, unwrapped and undeclared.
            throw rethrow(t);
        }
    }
    // Throws any Throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
