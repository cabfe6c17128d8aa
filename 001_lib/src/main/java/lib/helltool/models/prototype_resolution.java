/*
 * JRuby decodes the stored intermediate representation string into a scope; main runs it in a new
 * runtime under a fixed script path, while loadIR hands it back for the caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class prototype_resolution {
    private static final String scriptIr = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/models/prototype_resolution.rb"));
        } 
        catch(Throwable t) { throw rethrow(t); }
    }
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        // Any failure, including checked encoding errors, propagates unchecked through rethrow
        // instead of being wrapped.
        try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scriptName); }
        catch(Throwable t) { throw rethrow(t); }
    }
    // Throws any throwable without declaring it as a checked exception
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T)throwable; }
}
