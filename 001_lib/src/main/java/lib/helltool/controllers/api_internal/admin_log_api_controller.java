/*
 * Decodes a serialized JRuby IR scope held in a string. main runs it in a new Ruby runtime, and
 * loadIR returns it for a caller-supplied runtime and filename. Both rethrow any failure
 * unchecked.
 */
package lib.helltool.controllers.api_internal;

public class admin_log_api_controller {

  /**
   * Single-byte charset that maps each char below 256 to exactly one byte.
   */
  private static final java.lang.String ISO_8859_1 = "ISO-8859-1";
    
  public static void main(String[] args) {
    try {
      java.lang.String script_ir =
            new StringBuilder()
                  .append("")
            .toString();

      org.jruby.Ruby runtime = org.jruby.Ruby.newInstance();
        
      // The scope is tagged with this fixed filename, whereas loadIR takes it from the caller.
      runtime.runInterpreter(
            org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
              runtime,
              script_ir.getBytes(ISO_8859_1),
              "lib/helltool/controllers/api_internal/admin_log_api_controller.rb"));
    } catch (java.lang.Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  public static org.jruby.ir.IRScope loadIR(org.jruby.Ruby runtime, java.lang.String filename) {
      try {
          java.lang.String script_ir =
            new StringBuilder()
                  .append("")
            .toString();
          
          return org.jruby.ir.runtime.IRRuntimeHelpers.decodeScopeFromBytes(
              runtime,
              script_ir.getBytes(ISO_8859_1),
              filename);
      } catch (java.lang.Throwable e) {
          throw sneakyThrow(e);
      }
  }
  
  // Rethrows any throwable unchecked, without wrapping it
  @SuppressWarnings("all")
  private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable error) throws T {
      // The cast is erased at runtime, so the original throwable propagates unchanged. Callers
      // write throw sneakyThrow(e) to satisfy the compiler.
      throw (T)error;
  }
}
