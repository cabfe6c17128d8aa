/*
 * Decodes serialized JRuby IR held in a string, then either runs it in a fresh runtime or returns
 * the decoded scope for a caller's runtime.
 */
package lib.helltool.models;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

/**
 * Holds the precompiled Ruby IR of search_query.rb and decodes or runs it.
 */
public class search_query {
  /**
   * ISO-8859-1 turns each char into exactly one byte when decoded.
   */
  private static final String script_ir = ""
    + "" 
    + "";

  public static void main(String[] args) {
    try {
        Ruby ruby = Ruby.newInstance();
        IRScope scriptNode = IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes("ISO-8859-1"),
            "lib/helltool/models/search_query.rb");
        ruby.runInterpreter(scriptNode);
    } catch (Throwable t) {
        rethrow(t);
    }
  }

  public static IRScope loadIR(Ruby ruby, String scriptName) {
    try {
        return IRRuntimeHelpers.decodeScopeFromBytes(
            ruby,
            script_ir.getBytes("ISO-8859-1"),
            scriptName);
    } catch (Throwable e) {
        // rethrow always throws, so this throw only satisfies Java's definite-return rule.
        throw rethrow(e);
    }
  }

  // Rethrows any Throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // Erasure makes this cast unchecked, so checked exceptions escape unwrapped.
      throw (T) t;
  }
}
