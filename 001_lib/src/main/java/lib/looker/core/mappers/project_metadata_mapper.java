/*
 * Decodes the embedded JRuby IR from the string constant, then either runs it in a new runtime or
 * returns it to a caller; both paths rethrow any failure unchecked.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class project_metadata_mapper {
    // Serialized JRuby IR for the compiled script
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 encodes each char below 256 as exactly that byte value.
            IRScope script = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/project_metadata_mapper.rb");
            ruby.runInterpreter(script);
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /**
     * Decodes the same IR for a caller's runtime and script name without running it.
     */
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName); }
        catch (Throwable t) { throw sneakyThrow(t); }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
