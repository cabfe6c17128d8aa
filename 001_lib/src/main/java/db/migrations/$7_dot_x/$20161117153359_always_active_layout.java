/*
 * Decodes a serialized JRuby IR scope held in a string constant, either running it in a new Ruby
 * runtime or returning it for a runtime the caller supplies; any failure is rethrown unchanged.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20161117153359_always_active_layout {
    private static final String script_ir = "";

    public static void main(String[] args) {
        try {
            Ruby _rubyContext$ = Ruby.newInstance();
            // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the string
            // carries raw bytes.
            _rubyContext$.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(_rubyContext$, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), "db/migrations/7.x/20161117153359_always_active_layout.rb"));
        } catch (Throwable undeclared$) {
            // rethrow$ never returns; writing throw lets the method end without a return.
            throw rethrow$(undeclared$);
        }
    }
    public static IRScope loadIR(Ruby _rubyContext$, String name) {
        try {
            IRScope s$ = null;

            // The caller's name, not a fixed path, labels the decoded scope.
            s$ = IRRuntimeHelpers.decodeScopeFromBytes(_rubyContext$, script_ir.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), name);
            return s$;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked throwables pass through undeclared.
        throw (T) thrown;
    }}
