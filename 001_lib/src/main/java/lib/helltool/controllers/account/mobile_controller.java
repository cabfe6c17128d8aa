/*
 * Decodes a JRuby IR scope held in a string constant and then runs it or returns it. main starts a
 * new Ruby runtime and interprets the scope under a fixed .rb path. loadIR decodes the scope for
 * the caller's runtime and filename.
 */
package lib.helltool.controllers.account;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class mobile_controller {
  /**
   * Turned into bytes with ISO-8859-1, which gives one byte per char for chars below 256.
   */
  private static final String scriptIr = (""
    + "");
  
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, scriptIr.getBytes("ISO-8859-1"), "lib/helltool/controllers/account/mobile_controller.rb"));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }
  
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
              ruby, scriptIr.getBytes("ISO-8859-1"), filename);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }
  
  // Rethrows any throwable as-is, without wrapping or declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
