package lib.helltool.ht;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class ht_field_turtle_look {

public static void main(String[] args) {
try{
  Ruby ruby = Ruby.newInstance();
  ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/helltool/ht/ht_field_turtle_look.rb"));
} catch (Throwable ruby_exception) {
throw sneakyThrow(ruby_exception);
}
}

private final static String  script_ir =
"";

public static IRScope loadIR(Ruby ruby, String name) {
  try{
    return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name);
  } catch (Throwable ruby_exception) {
throw sneakyThrow(ruby_exception);
  }
}

// Rethrows any throwable unchanged without having to declare checked exceptions.
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
