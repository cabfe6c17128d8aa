/*
 * Same flow: main builds a fresh JRuby runtime, loadIR decodes the scope from script_ir under the
 * given name, and the interpreter runs it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20171106201311_update_official_integration_hub_url {

    public static void main(String[] args) {
        Ruby __ruby__ = Ruby.newInstance();
        __ruby__.runInterpreter(loadIR(__ruby__, "db/migrations/7.x/20171106201311_update_official_integration_hub_url.rb"));
    }

    public static IRScope loadIR(Ruby __ruby__, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable undeclared) {
            // Because rethrow declares a RuntimeException return type, this line can be a throw
            // statement, so loadIR needs no trailing return and any checked exception passes
            // through undeclared.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
}
