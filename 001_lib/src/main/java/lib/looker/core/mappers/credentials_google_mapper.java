/*
 * Stores a JRuby IR scope in a string and decodes it back into an IRScope. main decodes it and
 * runs it in a new runtime, while loadIR only decodes it, using the caller's runtime and file
 * name.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class credentials_google_mapper {
    /**
     * Decoded with ISO-8859-1, which gives one byte per char for chars 0 to 255, so the IR bytes
     * come back unchanged.
     */
    private static final String script_ir = new StringBuilder()
        .append("")
        .toString();
    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            ruby.runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(
                            ruby,
                            script_ir.getBytes("ISO-8859-1"),
                            "lib/looker/core/mappers/credentials_google_mapper.rb"
                    )
            );
        } catch (Throwable e) {
            // Any failure, including a checked exception from the decode or the run, leaves main
            // as is and is not wrapped.
            throw sneakyThrow(e);
        }
    }
    /**
     * Returns the decoded scope without running it, leaving execution to the caller.
     */
    public static IRScope loadIR(Ruby ruby, String fileName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    ruby,
                    script_ir.getBytes("ISO-8859-1"),
                    fileName
            );
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
