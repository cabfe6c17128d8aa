/*
 * Stores a Ruby migration script as serialized JRuby IR in one string. It can run that script in a
 * fresh runtime through main, or hand the decoded scope to a caller through loadIR.
 */
package db.migrations.$7_dot_x;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class $20170726132341_schedule_with_datagroup {
/**
 * Each char carries one byte of IR, so it must be read back with ISO-8859-1, which maps chars 0 to
 * 255 one-to-one onto bytes.
 */
private static final String script_ir = new StringBuilder()
.append("")
.toString();
public static void main(String[] args) {
try {
        Ruby ruby = Ruby.newInstance();
        ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "db/migrations/7.x/20170726132341_schedule_with_datagroup.rb"));
    } catch (Throwable t) { rethrow(t); }}
/**
 * Decodes against the caller's runtime under the caller's file name but does not run the scope.
 */
public static IRScope loadIR(Ruby ruby, String fileName) {
try{
        return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), fileName);
    } catch (Throwable t) { throw rethrow(t); }}
/** Rethrows any throwable unchanged without having to declare checked exceptions. */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
