/*
 * Keeps a serialized JRuby IR scope in a string. main runs it in a fresh Ruby runtime under its
 * script path, while loadIR hands the decoded scope to a caller's runtime.
 */
package lib.helltool.scheduler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class string_io_like_with_size_check {
    private static final String scriptIr;

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/scheduler/string_io_like_with_size_check.rb"));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            // Decodes again on every call, and any decode failure reaches the caller unwrapped
            // through rethrow.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), name);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        StringBuilder ir = new StringBuilder();
        ir.append("")
        ;
        // The class initializer sets scriptIr before main or loadIR can run.
        scriptIr = ir.toString();
    }
}
