/*
 * Runs a Ruby script stored as serialized JRuby IR: main decodes it into a new runtime and
 * interprets it, while loadIR decodes it for a runtime the caller supplies.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20150505155244_pdt_event_log {
  /**
   * ISO-8859-1 maps each char to exactly one byte, so getBytes gives back the IR bytes as stored.
   */
  private static final String script_ir = new StringBuilder("")
    .append("")
    .toString();
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20150505155244_pdt_event_log.rb"));
    } catch (Throwable t) {
      sneakyThrow(t);
    }
  }
public static IRScope loadIR(Ruby ruby, String name) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
    } catch (Throwable t) {
      sneakyThrow(t);
      // not reached
      return null;
    }
  }

/**
 * Casting to the type parameter lets a checked Throwable escape with no throws clause; it always
 * throws, so no RuntimeException is returned.
 */
@SuppressWarnings("unchecked")
       static private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
