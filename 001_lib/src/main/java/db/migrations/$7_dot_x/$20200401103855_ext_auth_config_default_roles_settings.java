/*
 * Runs a Ruby migration script that is embedded in the class as serialized JRuby intermediate
 * representation. It runs either as a standalone program or by handing the decoded scope to a
 * caller's runtime, and failures escape unwrapped through rethrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

@SuppressWarnings("all")
public class $20200401103855_ext_auth_config_default_roles_settings {
    
    
        // ################ PUBLIC SECTION ##################
    
    public static void main(final String[] args) {
        try {
            final Ruby ruby = Ruby.newInstance();
            
            // ISO-8859-1 maps each char 0–255 to one byte, so the string yields its bytes
            // unchanged; the path becomes the scope's file name.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200401103855_ext_auth_config_default_roles_settings.rb"));
            
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    public static IRScope loadIR(final Ruby ruby, final String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    // ################ PRIVATE SECTION ##################
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(ex), although it
     * never actually returns.
     */
    private static<T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t; // use generics trick to throw sneaky exception
    }
}
