/*
 * Decodes the JRuby IR scope stored in script_ir and either runs it or returns it. main creates
 * its own Ruby runtime and interprets the scope under a fixed .rb path. loadIR decodes into a
 * runtime the caller supplies, labels it with the caller's file name, and does not run it. Both
 * pass any failure through rethrow unchanged.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class find_and_replace_response_mapper {
    private static final String script_ir = (
            "" +
    "");

    public static void main(java.lang.String[] args) {
        try {
            Ruby runtime = Ruby.newInstance();
            // ISO-8859-1 maps each char below 256 to exactly one byte, so the decoded bytes match
            // the string's characters one for one.
            runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/find_and_replace_response_mapper.rb"));
        } catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }

    public static IRScope loadIR(Ruby runtime, String file) {
        try {
            // The caller must execute the returned scope in the same runtime it passed in.
            return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes("ISO-8859-1"), file);
        } catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }
}
