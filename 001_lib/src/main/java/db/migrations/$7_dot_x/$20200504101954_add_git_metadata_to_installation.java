/*
 * Turns the IR text in script_ir into an IRScope through IRRuntimeHelpers. main runs that scope in
 * a new Ruby runtime under a fixed script path, and loadIR decodes the same bytes for a runtime
 * and name the caller passes.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200504101954_add_git_metadata_to_installation {
    private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        // Any failure, checked or not, is thrown unchanged through rethrow, so main needs no
        // throws clause.
        try {ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200504101954_add_git_metadata_to_installation.rb"));} catch(Throwable ex) {rethrow(ex);}
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);} catch(Throwable ex) {throw rethrow(ex);}
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
