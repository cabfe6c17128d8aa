/*
 * Decodes an embedded serialized Ruby script into JRuby IR. main interprets it in a fresh runtime,
 * while loadIR returns the decoded scope under a caller-given file name; both rethrow any failure
 * unchecked.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class scheduled_plan {

    // Serialized IR of the script
    private final static String script_ir =
            "";

    public static void main(String[] args) {
        Ruby rt = Ruby.newInstance();
        try {
            rt.runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/scheduled_plan.rb")
            );
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    public static IRScope loadIR(Ruby rt, String fileName) {
        try {
            // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string's chars come back
            // as the raw IR bytes.
            return IRRuntimeHelpers.decodeScopeFromBytes(rt, script_ir.getBytes("ISO-8859-1"), fileName);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The generic cast lets a checked Throwable escape undeclared; returning RuntimeException lets
     * callers write throw sneakyThrow(e), so the catch block ends in a throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
