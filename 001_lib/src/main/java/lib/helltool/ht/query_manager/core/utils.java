/*
 * Runs or loads a Ruby script stored as serialized JRuby IR. main decodes the bytes into a scope
 * and interprets it in a fresh runtime, while loadIR decodes the same bytes for a runtime and name
 * the caller supplies.
 */
package lib.helltool.ht.query_manager.core;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class utils {
        private final static String script_ir = new StringBuilder()
            .append("")
            .append("")
            .append("").toString();

        public static void main(String[] args) {
            Ruby runtime = Ruby.newInstance();
            try {
                // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string's
                // chars pass to the decoder as bytes unchanged.
                runtime.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(runtime, 
                script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/query_manager/core/utils.rb"));
            } catch (Throwable t) {
                // rethrow$ throws before returning, so this throw is never reached and only lets
                // the compiler see that the catch block ends.
                throw rethrow$(t);
            }
        }

        public static IRScope loadIR(Ruby runtime, String name) {
            try {
                return IRRuntimeHelpers.decodeScopeFromBytes(runtime, 
                script_ir.getBytes("ISO-8859-1"), name);
            } catch (Throwable t) {
                throw rethrow$(t);
            }
        }

        // Rethrows any throwable, checked or not, without declaring it.
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
