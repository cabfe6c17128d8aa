/*
 * Decodes the IR in script_ir into a JRuby scope, which main runs in a new runtime and loadIR
 * returns for a caller's runtime; both routes pass failures through rethrow.
 */
package lib.looker.core.controllers;

import java.nio.charset.Charset;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Runs or loads the precompiled JRuby IR of oauth_client_app_controller.rb.
 */
public class oauth_client_app_controller {

  private final static String script_ir = new StringBuilder()
      .append("")
      .toString();

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();

      // ISO-8859-1 maps each char to one byte unchanged; the path names the decoded scope.
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), "lib/looker/core/controllers/oauth_client_app_controller.rb"));
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Unlike main, the caller picks the runtime and the scope's file name.
   */
  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(Charset.forName("ISO-8859-1")), filename);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The erased cast lets the original throwable escape unwrapped; the RuntimeException return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
