/*
 * Decodes an embedded serialized Ruby IR scope: main interprets it in a new JRuby runtime, loadIR
 * returns it for a caller's runtime, and both pass failures through rethrow.
 */
package zaltara.lib.maestro.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class state_store {
    private final static String script_ir =
            new StringBuilder()
            .append("").toString();
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        try {
            // ISO-8859-1 turns each char into one byte of equal value, so the string's bytes come
            // through intact.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/maestro/helltool/state_store.rb"));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String className) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), className);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets checked exceptions escape undeclared and unwrapped; the return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T)t;
    }
}
