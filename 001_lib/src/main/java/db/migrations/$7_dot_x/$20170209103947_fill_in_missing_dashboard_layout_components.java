/*
 * Holds a serialized JRuby IR scope for a migration script. main decodes it into a fresh runtime
 * and interprets it. loadIR decodes it against a given runtime and file name without running it.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170209103947_fill_in_missing_dashboard_layout_components  {

  private static final String script_ir =
      ""
      ;

  public static void main(String[] args) {
    Ruby ruby = Ruby.newInstance();
    try {
      ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby,
                                                                script_ir.getBytes(RUBYENCODING),
                                                                "db/migrations/7.x/20170209103947_fill_in_missing_dashboard_layout_components.rb"));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String filename) {
    try {
      return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes(RUBYENCODING), filename);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  
private static final String RUBYENCODING = "ISO-8859-1";

/**
 * The unchecked cast lets any Throwable, checked ones included, escape unwrapped and undeclared.
 * The RuntimeException return type only lets callers write throw sneakyThrow(t).
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
}
}
