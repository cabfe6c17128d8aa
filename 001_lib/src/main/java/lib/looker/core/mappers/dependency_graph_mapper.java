/*
 * Restores a Ruby script's serialized IR and either runs it in a new JRuby runtime from main or
 * returns the decoded scope to a caller's runtime through loadIR; failures propagate as thrown.
 */
package lib.looker.core.mappers;

public class dependency_graph_mapper {
    /**
     * ISO-8859-1 maps each char from 0 to 255 to the one byte of that value, so the string
     * converts back to exactly the stored IR bytes.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();

    public static void main(String[] args) {
        try {
            org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
            runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/dependency_graph_mapper.rb"));
        } catch(java.lang.Throwable t) {throw rethrow$(t);}
    }

    public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, String filename) {
        try {
            return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), filename);
        } catch(java.lang.Throwable t) {throw rethrow$(t);}
    }

    // Rethrows any throwable unchanged, checked or not, without wrapping it.
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow$(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
