/*
 * Decodes script_ir into a JRuby IR scope; main runs that scope in a new runtime, and loadIR
 * returns it so another runtime can run it.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class story_mapper {
  private static final String script_ir = 
    "" +
    "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/story_mapper.rb"));
    } 
    catch (Throwable t) {sneakyThrow(t);}
  }

  public static IRScope loadIR(Ruby ruby, String file_name) {
    try {
      // The caller's file_name labels the decoded scope, whereas main always labels it with the
      // fixed .rb path.
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), file_name);
    } 
    catch (Throwable t) {throw sneakyThrow(t);}
  }
  
  @SuppressWarnings("unchecked") private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
}
