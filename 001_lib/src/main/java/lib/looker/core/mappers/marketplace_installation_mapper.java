/*
 * Runs embedded JRuby intermediate code: main starts a new Ruby runtime, decodes script_ir into a
 * scope and interprets it, while loadIR decodes the same bytes under a caller's name; sneakyThrow
 * rethrows any failure unchecked.
 */
package lib.looker.core.mappers;

import org.jruby.Ruby;
import org.jruby.ir.IRScope;
import org.jruby.ir.runtime.IRRuntimeHelpers;

public class marketplace_installation_mapper {
  /**
   * Both decoders read this through ISO-8859-1, which turns each char up to 255 into one byte.
   */
  private static final String script_ir = new StringBuilder()
/*26*/    .append("")
/*30*/    .toString();
/*35*/  public static void main(String[] args) { try {
/*35*/    Ruby ruby = Ruby.newInstance();
/*38*/    ruby.runInterpreter(IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), "lib/looker/core/mappers/marketplace_installation_mapper.rb"));
/*39*/    return; } catch (Throwable e) { throw sneakyThrow(e); }
/*20*/  } private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
/*20*/  public static IRScope loadIR(Ruby ruby, String name) { try { return IRRuntimeHelpers.decodeScopeFromBytes(ruby, script_ir.getBytes("ISO-8859-1"), name); } catch (Throwable e) { throw sneakyThrow(e); }
/*20*/  } }
