/*
 * Holds a serialized JRuby IR scope as a string; main decodes and interprets it in its own new
 * runtime, while loadIR decodes it into a runtime the caller supplies, without running it.
 */
package lib.helltool.controllers.admin;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class permission_set_controller {
    /**
     * Stored bytes are recovered char-for-byte through ISO-8859-1.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();

        public static void main(String[] args) {
        try {
        Ruby ruby = Ruby.newInstance();
        // The fixed .rb path becomes the file name of the decoded scope.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/admin/permission_set_controller.rb"));
        } catch (Throwable t) {
        throw sneakyThrow(t);
        }
        }

      public static IRScope loadIR(Ruby ruby, String path) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), path);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

        // Rethrows any throwable without having to declare checked exceptions.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // The generic cast is erased, so the original throwable escapes without wrapping.
            throw (T) t;
        }
    }
