/*
 * Decodes the stored script_ir string into a JRuby IRScope, either running it in a new runtime
 * from main or returning it to a caller's runtime through loadIR; both paths pass failures through
 * rethrow.
 */
package lib.helltool.ht.query_manager.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Pre-parsed IRScope for the script <code>lib/helltool/ht/query_manager/contracts/query_task.rb</code>.
 */
public class query_task {
            /**
             * Converted with ISO-8859-1 because it maps each char to exactly one byte.
             */
            private static final String script_ir = new StringBuilder()
                        .append("")
                .toString();
            public static void main(String[] args) {
                try {
                    Ruby ruby = Ruby.newInstance();
                    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/query_manager/contracts/query_task.rb"));
                } catch (Throwable error) {
                    throw rethrow(error);
                }
            }
            public static IRScope loadIR(Ruby ruby, String fileName) {
                try {
                    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
                } catch (Throwable error) {
                    throw rethrow(error);
                }
            }
            // Rethrows any throwable unchecked, without wrapping it.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // Type erasure makes this cast unchecked, so checked exceptions escape undeclared;
                // the return type only lets callers write throw rethrow(...).
                throw (T) thrown;
            }
        }
