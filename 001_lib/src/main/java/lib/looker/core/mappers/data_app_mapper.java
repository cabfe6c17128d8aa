/*
 * Keeps a Ruby script as serialized JRuby IR and decodes it into an IRScope, which main executes
 * in a freshly created Ruby runtime and loadIR hands back to the caller.
 */
package lib.looker.core.mappers;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class data_app_mapper {
    // Serialized JRuby IR of the script, one byte per ISO-8859-1 character
    private static final String scriptIr =
            "";
    public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        // The decoded scope takes this fixed filename, whatever the arguments passed to main.
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), "lib/looker/core/mappers/data_app_mapper.rb"));
    }

    public static IRScope loadIR(Ruby ruby, String filename) {
        // The filename argument lets callers label the scope.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes(StandardCharsets.ISO_8859_1), filename);
    }
}
