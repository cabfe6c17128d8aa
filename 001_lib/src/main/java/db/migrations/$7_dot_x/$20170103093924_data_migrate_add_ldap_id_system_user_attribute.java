/*
 * Decodes a JRuby IR scope stored as a string, then either runs it in a new Ruby runtime (main) or
 * hands it to a caller's runtime (loadIR).
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Loads and runs the compiled Ruby migration script for the ldap_id system user attribute.
 */
public class $20170103093924_data_migrate_add_ldap_id_system_user_attribute {
    /**
     * Read with ISO-8859-1 below, so each char becomes exactly one byte.
     */
    private static final String scriptIr = new StringBuilder()
        .append("")
        .toString();

    public static void main(String[] args) {

        try {

            org.jruby.Ruby ruby = org.jruby.Ruby.newInstance();
            // The fixed .rb path names the decoded scope; loadIR uses the caller's filename
            // instead.
            ruby.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"),"db/migrations/7.x/20170103093924_data_migrate_add_ldap_id_system_user_attribute.rb"));

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Helper to make Java sneaky throw work
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The erased cast lets the original throwable, checked or not, propagate unwrapped.
        throw (T)ex;
    }

    public static IRScope loadIR(Ruby ruby, String filename) {

        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"),filename);
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
