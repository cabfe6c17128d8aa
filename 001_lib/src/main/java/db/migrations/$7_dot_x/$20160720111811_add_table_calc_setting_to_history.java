/*
 * Decodes stored JRuby IR bytes into a scope in one of two ways. main interprets it in a fresh
 * runtime, and loadIR returns it under a file name the caller chooses.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160720111811_add_table_calc_setting_to_history {
  private static final String script_ir = new StringBuilder()
      .append("")
      .toString();

  /**
   * The main entry point for the program.
   *
   * @param args - the command-line arguments.
   */
  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();

    // Unlike loadIR, main fixes the scope's file name to this script path and starts the
    // interpreter at once.
    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), "db/migrations/7.x/20160720111811_add_table_calc_setting_to_history.rb"));
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), fileName);
  }
}
