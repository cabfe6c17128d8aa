/*
 * Stores a migration script as serialized JRuby IR in a string. main decodes it and runs it in a
 * new runtime, while loadIR only decodes it for a runtime and name the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160822171631_add_some_ldap_saml_users_to_groups {
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 turns each char below 256 into one byte of the same value, so the decoder
            // gets the string's bytes unchanged.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20160822171631_add_some_ldap_saml_users_to_groups.rb"));
        } catch (Throwable e) { throw rethrow(e); }
    }

    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            // Nothing runs here; the caller decides when to execute the returned scope.
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
        } catch (Throwable e) { throw rethrow(e); }
    }

    // Rethrows any throwable without wrapping it or declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable mT) throws T{
    	throw (T)mT;
    }
}
