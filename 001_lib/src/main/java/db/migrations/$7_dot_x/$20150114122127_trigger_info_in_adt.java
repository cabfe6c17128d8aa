/*
 * Runs a Ruby migration script from intermediate code kept in a string, which is decoded into a
 * scope and interpreted by a new JRuby runtime.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150114122127_trigger_info_in_adt {
  private static final String script_ir =
      "";

  public static void main(String[] args) {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(loadIR(ruby, "db/migrations/7.x/20150114122127_trigger_info_in_adt.rb"));
    }

    public static IRScope loadIR(Ruby ruby, String file) {
        // ISO-8859-1 turns each char into one byte of the same value, so the string's chars reach
        // the decoder unchanged.
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(StandardCharsets.ISO_8859_1), file);
    }
}
