/*
 * Runs a Ruby script kept as serialized JRuby IR: main decodes the bytes into a new runtime and
 * interprets them, while loadIR only decodes them into the caller's runtime under a given name.
 */
package lib.helltool.query_manager.data_access.contracts;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class query_command {
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char 0–255 to exactly one byte, so the string turns back into the
      // stored bytes unchanged.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/query_manager/data_access/contracts/query_command.rb"));
    } catch (Throwable t) {
      rethrow(t);
    }
  }
  private static final String scriptIr =
    (
  "") +
    ("");
  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), scriptName);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }
  
  // Helper method to allow us to throw any Throwable without having to declare it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
    throw (E)t;
  }
}
