/*
 * Runs a Ruby script under JRuby by decoding serialized IR held in a string into a scope and
 * interpreting it. main decodes under a fixed script path and runs it, while loadIR only decodes,
 * under a caller-given name. Both rethrow any failure unchanged through sneakyThrow.
 */
package lib.helltool.git;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * jgit_ssh - embedded JRuby IR for lib/helltool/git/jgit_ssh.rb
 */

public class jgit_ssh {

    /**
     * Each character stands for one byte of IR; both callers turn it back into bytes with
     * ISO-8859-1, which maps characters up to 0xFF to single bytes.
     */
    private static final String script_ir = new StringBuilder()

            .append("")
    .toString();

    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            __ruby__.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), "lib/helltool/git/jgit_ssh.rb")
            );
        } catch (Throwable e) {
            // Rethrows the original throwable, checked ones included, so main needs no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Decode the embedded IR into a scope under the given file name.
     */
    public static IRScope loadIR(Ruby __ruby__, String scopeName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(__ruby__, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is erased at runtime, so this cast never fails and the throwable keeps its own type.
        throw (T) t;
    }
}
