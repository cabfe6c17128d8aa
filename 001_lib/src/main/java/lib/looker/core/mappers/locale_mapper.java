/*
 * Loads a Ruby script stored as serialized JRuby IR, then either interprets it in a new runtime
 * via main or returns its IRScope via loadIR.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;

public class locale_mapper {
    private static final String scriptIr;

    static {
        scriptIr =
                "";
    }

    public static void main(String[] args) {
        try {
        Ruby ruby = Ruby.newInstance();
        org.jruby.ir.IRScope javaInternalClass = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/looker/core/mappers/locale_mapper.rb");
        ruby.runInterpreter(javaInternalClass);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike main, reuses the caller's runtime and lets the caller choose the file name the
     * decoded scope reports.
     */
    public static org.jruby.ir.IRScope loadIR(Ruby ruby, String fileName) {
        try {
        return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
