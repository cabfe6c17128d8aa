/*
 * Starts a new JRuby runtime and runs a script stored as serialized IR in a string constant,
 * decoding it into an IRScope under the given file path.
 */
package lib.looker.core.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class password_config_controller {
private static final String script_ir = new StringBuilder()
.append("")
.toString();
    public static void main(String[] args){
       Ruby ruby = Ruby.newInstance();
       ruby.runInterpreter(loadIR(ruby, "lib/looker/core/controllers/password_config_controller.rb"));
    }
    public static IRScope loadIR(Ruby ruby, String filePath){
        try {
        // ISO-8859-1 maps each char to one byte, so the string's chars come back unchanged as
        // bytes.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"),filePath);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
        }
    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }}
