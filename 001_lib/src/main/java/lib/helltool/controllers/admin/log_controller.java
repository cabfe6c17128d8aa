package lib.helltool.controllers.admin;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class log_controller {
    /**
     * Bytes of the encoded scope kept as a string; reading it as ISO-8859-1 maps each char in the
     * range 0–255 to one byte.
     */
    private static final String scriptIr = (""
);

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // Each call starts a new runtime, then decodes the scope named by this script path and
            // interprets it.
            ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/controllers/admin/log_controller.rb"));
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            // Any checked failure, such as an unsupported charset, leaves as is instead of being
            // wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Returns the decoded scope for the given runtime and name, leaving execution to the caller.
     */
    public static IRScope loadIR(Ruby ruby, String name) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), name);
        } catch (RuntimeException re) {
            throw re;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
