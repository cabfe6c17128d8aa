/*
 * Decodes a serialized JRuby IR scope held in a string constant. It then either runs that scope in
 * a new Ruby runtime or hands it to a caller's runtime. Both paths read the string as ISO-8859-1,
 * one byte per char, and pass any failure to rethrow.
 */
package lib.helltool;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class db_connection_tester {

        private static final String script_ir =
"" +
"";

public static void main(String[] argv) {
        try {
                Ruby __ruby__ = Ruby.newInstance();
                IRScope __script__ = IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/db_connection_tester.rb");
                __ruby__.runInterpreter(__script__);
        } catch (Throwable thrown) {
                // rethrow never returns normally, so this throw only satisfies the compiler's flow
                // checks.
                throw rethrow(thrown);
        }
}

public static IRScope loadIR(Ruby ruby, String filename) {
        try {
                // Unlike main, this does not run the scope, and the caller supplies the filename
                // that labels it.
                return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable thrown) {
                throw rethrow(thrown);
        }
}

// Rethrows any throwable, checked ones included, without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
}
}
