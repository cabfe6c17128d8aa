/*
 * Decodes a serialized JRuby IR scope from the string's bytes. main runs it in a new Ruby runtime,
 * and loadIR returns the decoded scope for a runtime the caller supplies.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class json_hash_mapper {
  private static final String script_ir =
    new StringBuilder()
    .append("") // 0
  .toString();
    public static void main(String[] args) {
        try {
            Ruby __ruby__ = Ruby.newInstance();
            // ISO-8859-1 turns each char into exactly one byte, so the decoder gets back the
            // stored byte values.
            __ruby__.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(
                    __ruby__, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/json_hash_mapper.rb"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    public static IRScope loadIR(Ruby __ruby__, String scopeName) {
        try {
            return IRRuntimeHelpers.decodeScopeFromBytes(
                    __ruby__, script_ir.getBytes("ISO-8859-1"), scopeName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * Rethrows any Throwable, including checked ones, unwrapped. The return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
      throw (T) t;
    }
}
