/*
 * Runs a Ruby script stored as serialized JRuby IR in script_ir. main decodes it into an IRScope
 * in a new runtime and interprets it, while loadIR only decodes it for a caller's runtime and
 * filename.
 */
package lib.helltool.controllers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class application_controller {
  private static final String script_ir =
      ""
          + ""
          + "";

  public static void main(String[] args) {
    try {
      Ruby runtime = Ruby.newInstance();
      // ISO-8859-1 maps each char to exactly one byte, so the string's chars pass through as the
      // IR bytes.
      IRScope scope =
          IRRuntimeHelpers.decodeScopeFromBytes(
              runtime,
              script_ir.getBytes("ISO-8859-1"),
              "lib/helltool/controllers/application_controller.rb");
      runtime.runInterpreter(scope);
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  } // main

  public static IRScope loadIR(Ruby runtime, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          runtime, script_ir.getBytes("ISO-8859-1"), filename);
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  } // loadIR

  // Rethrows any throwable, checked or not, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The unchecked cast lets checked exceptions escape undeclared, and the RuntimeException
    // return type lets callers write throw.
    throw (T) thrown;
  } // rethrow$
} // application_controller
