/*
 * Rebuilds a Ruby script from its serialized JRuby intermediate representation, kept in a string
 * constant. loadIR decodes it into an IRScope for a caller's runtime and filename. main makes a
 * fresh runtime and interprets the script. Both rethrow any failure unchanged through sneakyThrow.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200619010144_encrypt_minus_saml_minus_secrets {
  private static final String scriptIr = new StringBuilder()
    .append("")
  .toString();

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string gives back
      // the serialized bytes one for one.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), filename);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "db/migrations/7.x/20200619010144_encrypt-saml-secrets.rb"));
    } catch (Throwable t) {
      // Any decode or runtime error leaves main as the same throwable, unwrapped, though main
      // declares no checked exceptions.
      throw sneakyThrow(t);
    }
  }
}
