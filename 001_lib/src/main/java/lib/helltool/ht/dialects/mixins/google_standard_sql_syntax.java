/*
 * Runs a Ruby script held as a serialized JRuby IR string: main decodes it into a scope on a fresh
 * runtime and interprets it, while loadIR only decodes it for a caller's runtime and file name;
 * any failure is rethrown unchecked.
 */
package lib.helltool.ht.dialects.mixins;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class google_standard_sql_syntax {

public static void main(String[] args) {
  try {
    Ruby ruby = Ruby.newInstance();
    ruby.runInterpreter(
      IRRuntimeHelpers.decodeScopeFromBytes(
        ruby,
        script_ir.getBytes("ISO-8859-1"),
        "lib/helltool/ht/dialects/mixins/google_standard_sql_syntax.rb"
      )
    );
  } catch (Throwable t) {
    // sneakyThrow throws before returning, so this throw only satisfies the compiler.
    throw sneakyThrow(t);
  }
}

public static IRScope loadIR(Ruby ruby, String source_file) {
  try {
    // ISO-8859-1 maps each char to exactly one byte, so the string turns back into its bytes
    // unchanged.
    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), source_file);
  } catch (Throwable t) {
    throw sneakyThrow(t);
  }
}

// Rethrows any throwable without declaring it as checked.
private static final <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
  throw (T)t;
}

private static final String script_ir =
  "" +
  "" +

"";
}
