/*
 * Embeds a Ruby migration as serialized JRuby IR in a string. main decodes it into a new runtime
 * and interprets it under a fixed script path, while loadIR decodes the same bytes for a runtime
 * and name that the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

@SuppressWarnings("all")
public class $20200721095138_encrypt_minus_google_minus_secrets {

  public static void main(final String[] args)  {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20200721095138_encrypt-google-secrets.rb"));
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  // Rethrows any throwable unchanged without declaring checked exceptions.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Type erasure leaves this cast to T unchecked, so the original throwable propagates as is,
    // without any ClassCastException.
    throw (T) thrown;
  }

  private static final String script_ir = 
""
;
}
