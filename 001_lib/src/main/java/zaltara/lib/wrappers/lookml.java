/*
 * Creates a JRuby runtime, rebuilds an interpreter scope from the serialized IR in script_ir, and
 * executes it; the scope is decoded against the same runtime that runs it.
 */
package zaltara.lib.wrappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class lookml {

  final static private String script_ir =
    "" +
  "";
  public static void main(String[] args) {
    // Construct new Ruby
    Ruby ruby = Ruby.newInstance();
    // The path only names the decoded scope; no file is read from it, since the code comes from
    // script_ir.
    IRScope intIr = loadIR(ruby, "jvm-modules/lib/wrappers/lookml.rb");
    ruby.runInterpreter(intIr);
  }

  static public IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
