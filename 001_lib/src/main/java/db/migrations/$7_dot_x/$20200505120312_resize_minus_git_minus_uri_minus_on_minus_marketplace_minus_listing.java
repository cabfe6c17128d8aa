/*
 * Decodes the serialized Ruby IR in script_ir and, when started through main, interprets it in a
 * fresh JRuby runtime. loadIR returns the decoded scope for a runtime and file name the caller
 * supplies, without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200505120312_resize_minus_git_minus_uri_minus_on_minus_marketplace_minus_listing {
  private static final String script_ir =
              "";

  public static void main(String[] args) {
    try {
      Ruby ruby = Ruby.newInstance();
      ruby.runInterpreter(
        IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          "db/migrations/7.x/20200505120312_resize-git-uri-on-marketplace-listing.rb"
        )
       );
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  public static IRScope loadIR(Ruby ruby, String fileName) {
    // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so script_ir converts back to
    // its exact bytes.
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(
          ruby,
          script_ir.getBytes("ISO-8859-1"),
          fileName
      );
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  // Rethrows any throwable unchanged without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(final Throwable throwable) throws T {
    // The cast to T is erased at runtime, so no ClassCastException occurs and the original
    // throwable escapes as it is.
    throw (T) throwable;
  }
}
