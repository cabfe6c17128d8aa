/*
 * Stores a Ruby migration script as serialized JRuby IR: main interprets it in a new runtime,
 * while loadIR decodes it for an existing one.
 */
package db.migrations.$7_dot_x;

import java.nio.charset.StandardCharsets;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20200228150258_event_id_bigint {
  // Serialized JRuby IR of the migration script, decoded as ISO-8859-1 bytes
  private static final String script_ir = "";

    public static void main(String[] args) {
        Ruby runtime = Ruby.newInstance();
        // The scope is decoded against the same runtime that then runs it, and is named by the
        // script's path.
        runtime.runInterpreter(
                IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), "db/migrations/7.x/20200228150258_event_id_bigint.rb")
        );
    }

    public static IRScope loadIR(Ruby runtime, String scopeName) {
        // Each call decodes the bytes again, under the scope name the caller chooses.
        return IRRuntimeHelpers.decodeScopeFromBytes(runtime, script_ir.getBytes(StandardCharsets.ISO_8859_1), scopeName);
    }
}
