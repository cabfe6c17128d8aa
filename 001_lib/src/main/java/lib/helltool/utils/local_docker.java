/*
 * Holds serialized Ruby IR and decodes it into a JRuby scope; main runs that scope in a new
 * runtime under a fixed file name, while loadIR returns it under whatever file name the caller
 * passes.
 */
package lib.helltool.utils;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Generated from local_docker.rb
 public class local_docker {
  private static final String script_ir = new StringBuilder()
.append("")
.toString();
 
 public static void main(String[] args) {
  try {
  Ruby ruby = org.jruby.Ruby.newInstance();
  IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/utils/local_docker.rb");
  ruby.runInterpreter(scope);
  } catch (Throwable t) {
  throw rethrow$(t);
  }
  }
 
 /**
  * Any decode failure, checked exceptions included, escapes unwrapped through rethrow$.
  */
 public static IRScope loadIR(Ruby ruby, String file) {
  try {
  return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file);
  } catch (Throwable t) {
  throw rethrow$(t);
  }
  }
 
 // Rethrows any throwable unchanged without declaring it
 private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
  throw (T) thrown;
  }
 }
