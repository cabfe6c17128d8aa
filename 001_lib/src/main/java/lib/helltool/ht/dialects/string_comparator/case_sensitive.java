/*
 * Holds a serialized JRuby IR scope as a string. main decodes it into a new runtime and interprets
 * it, while loadIR decodes it for the caller's runtime under the given file name. Both rethrow
 * failures unchecked through sneakyThrow.
 */
package lib.helltool.ht.dialects.string_comparator;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;

public class case_sensitive {
    /**
     * Read back through ISO-8859-1, which maps each char to exactly one byte.
     */
    private static final String irScript =
        "" +
"";
    public static void main(String[] args) {
        try {Ruby runtime = Ruby.newInstance();
        runtime.runInterpreter(org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, irScript.getBytes("ISO-8859-1"), "lib/helltool/ht/dialects/string_comparator/case_sensitive.rb"));
        } catch(java.lang.Throwable t) {throw lib.helltool.ht.dialects.string_comparator.case_sensitive.<RuntimeException>sneakyThrow(t);}
    }
    /**
     * Decodes without running, leaving execution to the caller.
     */
    public static IRScope loadIR(Ruby runtime, String file) {
        try {return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(runtime, irScript.getBytes("ISO-8859-1"), file);}
        catch(java.lang.Throwable t) {throw lib.helltool.ht.dialects.string_comparator.case_sensitive.<RuntimeException>sneakyThrow(t);}
    }
    // Rethrows any throwable without having to declare checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
;
}
