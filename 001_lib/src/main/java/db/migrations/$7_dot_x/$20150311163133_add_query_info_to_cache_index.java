/*
 * Starts a JRuby runtime, decodes a serialized IR scope held in a string constant, and runs it in
 * the interpreter. The static initializer fills that constant when the class loads, so it is set
 * before main calls loadIR.
 */
package db.migrations.$7_dot_x;

import java.io.UnsupportedEncodingException;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150311163133_add_query_info_to_cache_index {
    private static final String script_ir;

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        IRScope scope = loadIR(ruby, "db/migrations/7.x/20150311163133_add_query_info_to_cache_index.rb");

        ruby.runInterpreter(scope);
    }

    public static IRScope loadIR(Ruby ruby, String classPath) {
        byte[] bytes;
        try {
            // ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the
            // string gives back the raw IR bytes.
            bytes = script_ir.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw rethrow$(e);
        }

        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, bytes, classPath);
    }

    // Rethrows the given exception unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        StringBuilder sb = new StringBuilder();
        
            sb.append("");
        
        script_ir = sb.toString();
    }
}
