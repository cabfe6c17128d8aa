/*
 * Stores a JRuby IR scope as a string; main decodes it into a fresh runtime and interprets it,
 * while loadIR only decodes it for the caller to run.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class support_access {
private static final String script_ir = new StringBuilder()
  .append("")
  .toString();
public static void main(String[] args) {
  try { Ruby ruby = Ruby.newInstance(); ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/support_access.rb")); } catch (Throwable e) { throw sneakyThrow(e); }
}
public static IRScope loadIR(Ruby ruby, String fileName) {
  // Unlike main, nothing runs here, and fileName replaces the fixed Ruby path as the scope's file
  // name.
  try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName); } catch (Throwable e) { throw sneakyThrow(e); }
}
// rethrows any throwable, checked or not, without declaring it
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T)thrown; }
}
