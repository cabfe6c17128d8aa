/*
 * Holds a Ruby script in serialized IR form and runs it two ways: main interprets it in a fresh
 * JRuby runtime, while loadIR decodes it for the caller's runtime; both paths decode the same
 * string in the same way.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20121105090008_export_to_publish_bookmark {
    private static final String script_ir =
        new StringBuilder()
                .append("")
                .toString()
        ;

    public static void main(String[] args) {
        try{
          Ruby ruby = Ruby.newInstance();
          // ISO-8859-1 turns each char up to 255 into one byte, so the string's chars become the
          // IR bytes unchanged.
          ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20121105090008_export_to_publish_bookmark.rb"));
        } catch(Throwable ex) {
          throw sneakyThrow(ex);
        }
    }

    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try{
          return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch(Throwable ex) {
          throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
