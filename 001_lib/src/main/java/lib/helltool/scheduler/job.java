/*
 * Decodes a Ruby IR scope stored as a string, which main runs in a fresh JRuby runtime and loadIR
 * returns for a caller's runtime. ISO-8859-1 maps each char to one byte.
 */
package lib.helltool.scheduler;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class job {
  private static final String script_ir;

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
          IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "lib/helltool/scheduler/job.rb"));
    } catch (Throwable thrown) {
      // rethrow$ never returns; this throw only gives Java a terminating statement.
      throw rethrow$(thrown);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), scriptName);
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    // Runs once at class load, before main or loadIR can read script_ir.
    StringBuilder result = new StringBuilder();
    result.append("");
    script_ir = result.toString();
  }
}
