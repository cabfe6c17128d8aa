/*
 * Decodes a serialized JRuby IR scope kept in a string, either running it in a fresh runtime or
 * returning it to a caller to run; both paths rethrow any failure unchecked.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ldap_config_mapper {
    /**
     * Each char stands for one byte, which is why it is read back with ISO-8859-1.
     */
    private static final String script_ir =
        "" +
        "";

    public static void main(String[] args) {
        try {
            Ruby rb = Ruby.newInstance();
            // The fixed path given here is the filename the decoded scope carries.
            rb.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(rb, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/ldap_config_mapper.rb"));
        } catch (Throwable t) {
            // sneakyThrow throws itself; its return type only lets this throw statement compile.
            throw sneakyThrow(t);
        }
    }

    /**
     * Decodes without running, tagging the scope with the caller's filename.
     */
    public static IRScope loadIR(Ruby rb, String filename) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(rb, script_ir.getBytes("ISO-8859-1"), filename);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    } @SuppressWarnings("unchecked")

    // Rethrows any throwable unchanged without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

}
