/*
 * Decodes one serialized JRuby IR scope from a string constant, either running it in a new Ruby
 * runtime or returning it for a caller's runtime; both paths rethrow any failure unchecked.
 */
package lib.helltool.conditional_alerts.types;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

// Holds the serialized JRuby IR of
//   lib/helltool/conditional_alerts/types/notification_content_formatter.rb
public class notification_content_formatter
{
  private static final String script_ir = new StringBuilder().
    append("").
    toString();

  public static void main( String[] args )
  {
    try
    {
      final Ruby ruby = Ruby.newInstance();
      // ISO-8859-1 maps each char below 256 to one identical byte, so the string's chars become
      // the IR bytes.
      ruby.runInterpreter( IRRuntimeHelpers.decodeScopeFromBytes( ruby, script_ir.getBytes( "ISO-8859-1" ), "lib/helltool/conditional_alerts/types/notification_content_formatter.rb" ) );
    }
    catch ( Throwable undeclared$ )
    {
      throw rethrow$( undeclared$ );
    }
  }

  public static IRScope loadIR( Ruby ruby, String fileName )
  {
    try
    {
      return IRRuntimeHelpers.decodeScopeFromBytes( ruby, script_ir.getBytes( "ISO-8859-1" ), fileName );
    }
    catch ( Throwable undeclared$ )
    {
      throw rethrow$( undeclared$ );
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow$( Throwable thrown )
    throws T
  {
    // The unchecked cast lets checked exceptions pass undeclared; callers write throw so their
    // branch visibly ends.
    throw (T) thrown;
  }
}
