/*
 * Decodes a serialized JRuby IR scope held in a string, then either runs it in a new runtime
 * (main) or returns it for a caller's runtime and file name (loadIR), rethrowing any failure
 * unchecked.
 */
package lib.helltool.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class status_controller {
  private static final String script_ir = "";

  public static void main(String[] args){
    Ruby ruby = Ruby.newInstance();
    try {
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/controllers/status_controller.rb"));
    } catch(Throwable e) { sneakyThrow(e); }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      // ISO-8859-1 maps each char to exactly one byte, so the stored bytes come back unchanged.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable e) {
      throw sneakyThrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable fromInterpreter) throws T {
    // The unchecked cast lets checked exceptions escape undeclared; the return type only lets
    // callers write throw.
    throw (T) fromInterpreter;
  }
}
