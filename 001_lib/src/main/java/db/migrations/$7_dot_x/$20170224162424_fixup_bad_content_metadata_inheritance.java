/*
 * Rebuilds a Ruby script's scope from serialized bytes kept in a string, then either returns it
 * for a caller's runtime or runs it in a fresh interpreter; any failure propagates unchanged
 * through rethrow$.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170224162424_fixup_bad_content_metadata_inheritance {
    /**
     * ISO-8859-1 maps each char below 256 to exactly one byte, so decoding sees the stored bytes.
     */
    private static final String script_ir = new StringBuilder()
            .append("")
            .toString();
    public static IRScope loadIR(Ruby ruby, String scriptName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
        } catch (Throwable t) {
            // The throw only satisfies the compiler, because rethrow$ always throws itself.
            throw rethrow$(t);
        }
    }

	public static void main(final String[] originalArgs) {
		try {
			Ruby ruby = Ruby.newInstance();
			ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, ($20170224162424_fixup_bad_content_metadata_inheritance.script_ir).getBytes("ISO-8859-1"), "db/migrations/7.x/20170224162424_fixup_bad_content_metadata_inheritance.rb"));
		} catch (Throwable t) { 
			throw rethrow$(t);
		}
	}

    // Rethrows any throwable unchecked, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so checked throwables escape without being
        // declared.
        throw (T) thrown;
    }
}
