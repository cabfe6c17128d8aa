/*
 * Turns a JRuby IR script stored as a string back into an IR scope, either running it in a new
 * Ruby runtime from main or returning it to a caller for a given scope id.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_package_metadata
{
     private static final String script_ir =
          new StringBuilder()
            .append( "" )
            .toString();

    public static void main( String[] args )
    {
        try {
            Ruby ruby = Ruby.newInstance();
            // ISO-8859-1 maps each char to exactly one byte, so the string's chars come back as
            // the stored bytes.
            ruby.runInterpreter( IRRuntimeHelpers.decodeScopeFromBytes( ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/models/marketplace_package_metadata.rb" ) );
        }
        catch( Throwable throwable ) {
            throw rethrow( throwable );
        }
    }

    public static org.jruby.ir.IRScope loadIR( Ruby ruby, String scopeId )
    {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes( ruby, script_ir.getBytes("ISO-8859-1"), scopeId );
        }
        catch( Throwable throwable ) {
            throw rethrow( throwable );
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
