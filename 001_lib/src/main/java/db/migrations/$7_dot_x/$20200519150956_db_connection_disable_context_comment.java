/*
 * Decodes a serialized JRuby IR scope held in a string back into runnable code. main interprets it
 * in a fresh runtime under a fixed script path, while loadIR returns the decoded IRScope for a
 * runtime and file name the caller gives.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;

public class $20200519150956_db_connection_disable_context_comment {
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200519150956_db_connection_disable_context_comment.rb")
            );
        } catch (Throwable t) {
             sneakyThrow(t);
        }
    }

    public static org.jruby.ir.IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable t) {
             sneakyThrow(t);
        }
        // No path reaches this return, because sneakyThrow always throws; the line only satisfies
        // the compiler's return check.
        return null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }}
