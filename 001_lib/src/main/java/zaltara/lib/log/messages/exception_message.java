/*
 * Holds one Ruby script's IR in a string and decodes it with IRRuntimeHelpers: main builds its own
 * runtime and interprets the scope under a fixed path, whereas loadIR returns the scope unrun.
 */
package zaltara.lib.log.messages;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class exception_message {                                                
  private static final String script_ir = new StringBuilder().append("").toString();
                                                                       
  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();                                       
      ruby.runInterpreter                                                   
        (IRRuntimeHelpers.decodeScopeFromBytes                              
          (ruby, script_ir.getBytes("ISO-8859-1"), "jvm-modules/lib/log/messages/exception_message.rb"));
    } catch (Throwable ex0) {                                               
     throw sneakyThrow(ex0);                                      
    }                                                                       
  }
                                         
  public static  IRScope loadIR(Ruby ruby, String filePath) {
     try {
        // getBytes can throw the checked UnsupportedEncodingException, which the catch passes on
        // through sneakyThrow.
        return   IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filePath);
     } catch (Throwable ex0) {                                               
        throw sneakyThrow(ex0);                                      
    } 
  }

  /**
   * Throws t as it is, since the cast to T is erased; callers still write throw before the call so
   * the compiler sees the method end there.
   */
  private static < T extends Throwable> RuntimeException sneakyThrow( Throwable t )  throws T {
     throw (T) t;
  }
}
