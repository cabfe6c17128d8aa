/*
 * Holds script text in scriptIr and decodes it into a JRuby IR scope, which main runs at once in a
 * new runtime and loadIR returns for a runtime and file name the caller picks.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20140627140825_add_viz_config_to_looks {
    private static final String scriptIr = new StringBuilder()
        .append("")
        .toString();
        public static void main(String[] args) {
            try {
                Ruby ruby = Ruby.newInstance();
                ruby.runInterpreter(
                    IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                        scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20140627140825_add_viz_config_to_looks.rb")
                );
            } catch (Throwable t) {
                throw $sneakyThrow(t);
            }
        }

        public static IRScope loadIR(Ruby ruby, String fileName) {
            try {
                return IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                    scriptIr.getBytes("ISO-8859-1"), fileName);
            } catch (Throwable t) {
                // Passes the original throwable on unwrapped, and writing throw before the call
                // lets the compiler see that this branch never falls through without a return.
                throw $sneakyThrow(t);
            }
        }
        // Rethrows any throwable without declaring it as checked.
        private static <T extends Throwable> RuntimeException $sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
}
