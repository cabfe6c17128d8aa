/*
 * Decodes a serialized JRuby IR scope held in a string, then either interprets it in a new Ruby
 * runtime from main or returns it through loadIR for a caller-supplied runtime; both paths rethrow
 * failures unchecked.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class session_config_mapper {
/**
 * Each char stands for one byte; the ISO-8859-1 conversion below maps chars 0–255 one-to-one back
 * to bytes.
 */
private static final String script_ir = new StringBuilder()
.append("")
.toString();
public static void main(String[] args) {try {Ruby ruby = Ruby.newInstance();ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/session_config_mapper.rb"));}catch (Throwable th) {throw sneakyThrow(th);}}
/**
 * Only decodes, without running, and tags the scope with the caller's filename instead of the
 * fixed path that main uses.
 */
public static IRScope loadIR(Ruby ruby, String filename) {try {return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), filename);}catch (Throwable th) {throw sneakyThrow(th);}}
// Rethrows any throwable unchecked, without wrapping it
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {throw (T)t;}
}
