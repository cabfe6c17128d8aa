/*
 * Holds a serialized JRuby IR scope as a string; main decodes it into a fresh Ruby runtime and
 * interprets it, while loadIR decodes it for a caller without running it.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20160411133652_add_user_credentials_flag {
  private static final String script_ir =
    ""
     + "";

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string's characters are
    // turned back into the stored bytes one for one.
    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), "db/migrations/7.x/20160411133652_add_user_credentials_flag.rb"));
  }

  public static IRScope loadIR(Ruby ruby, String file) {
    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), file);
  }
}
