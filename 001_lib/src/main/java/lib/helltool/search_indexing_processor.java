package lib.helltool;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

//Ahead of Time Compiled Ruby script

public class search_indexing_processor {
  private static final String script_ir = "";

  public static void main(final String[] args) {
    Ruby runtime = Ruby.newInstance();

    byte[] img = script_ir.getBytes(ISO_8859_1);

    IRScope scope = IRRuntimeHelpers.decodeScopeFromBytes(runtime, img, "lib/helltool/search_indexing_processor.rb");

    runtime.runInterpreter(scope);
  }

  public static IRScope loadIR(Ruby runtime, String filename) {
    byte[] img = script_ir.getBytes(ISO_8859_1);
    return IRRuntimeHelpers.decodeScopeFromBytes(runtime, img, filename);
  }
}
