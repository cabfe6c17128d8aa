/*
 * Decodes a serialized JRuby IR scope held in a string constant, then either runs it in a new Ruby
 * runtime or hands it to a caller's runtime. Any failure is rethrown unchanged.
 */
package lib.looker.core.controllers;

public class sql_queries_controller {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's
            // characters become the stored bytes one for one.
            org.jruby.ir.IRScope scope = org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/controllers/sql_queries_controller.rb");
            ruby.runInterpreter(scope);
        } catch (Throwable thrown) {
            // The throw keyword lets Java treat the branch as ending the method, though rethrow
            // itself already throws the original throwable.
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes the same bytes as main but into the caller's runtime, under the file name the caller
     * gives, and does not run the scope.
     */
    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby ruby, String file) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable passes through with no cast check.
        throw (T) thrown;
    }
}
