/*
 * Keeps a Ruby script as serialized JRuby IR in a string and decodes it into an IRScope. main runs
 * that scope in a new runtime, while loadIR returns it for a caller's runtime.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class integration_test_result_mapper {
        
    /**
     * Each char stands for one byte. ISO-8859-1 maps chars 0–255 to the same byte values, so
     * getBytes restores the stored bytes exactly.
     */
    private static final String script_ir = new StringBuilder()
    .append("")
    .toString();

    public static void main(String[] args) {
        try {
          Ruby ruby = Ruby.newInstance();
          ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/integration_test_result_mapper.rb"));
        } catch(Throwable t) {
          lombok.Lombok.sneakyThrow(t);
        }
    }

  /**
   * Decodes against the caller's runtime and file name but does not run the scope. Any failure is
   * rethrown unchecked.
   */
  public static IRScope loadIR(Ruby ruby, String fileName) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch(Throwable t) {
      throw lombok.Lombok.sneakyThrow(t);
    }
  }
}
